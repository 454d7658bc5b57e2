/*
 * Starts SettingsActivity as the launcher would and works its settings dialog through views,
 * touches and key events, then checks what lands in the default SharedPreferences under format and
 * zoom. The dialog is read back from the DialogFragment tagged settings once the main looper has
 * run. Presses on the minus and plus buttons play out on that looper, so the helpers idle it to
 * let steps, repeats and error dialogs happen. One test also shares a photo through Outside to
 * show that the saved choice shapes the geo: URI.
 */
package org.cynono.exiflocation;

import static org.cynono.exiflocation.Outside.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteOrder;
import java.time.Duration;

@RunWith (RobolectricTestRunner.class)
public class SettingsActivityTest
{
  // These are the same default preferences the activity saves into, so the assertions see its
  // commits.
  private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (app ());

  @Test
  public void launcherShowsTheSettingsAndOkSavesTheChoiceThatNamesTheUri ()
  {
    SettingsActivity activity = launch ();
    AlertDialog dialog = settings (activity);

    assertTrue (dialog.isShowing ());
    // The dialog reports itself not cancelable, yet Back still ends it and the activity, as
    // cancelAndBackKeepTheSavedValues shows.
    assertFalse (shadowOf (dialog).isCancelable ());
    assertEquals ("Settings", shadowOf (dialog).getTitle ().toString ());
    RadioButton format1 = dialog.findViewById (R.id.format1);
    assertEquals ("geo:lat,lng?z=zoom", format1.getText ().toString ());
    assertEquals ("geo:lat,lng?q=lat,lng&z=zoom",
      ((RadioButton)dialog.findViewById (R.id.format2)).getText ().toString ());
    assertEquals ("geo:0,0?q=lat,lng",
      ((RadioButton)dialog.findViewById (R.id.format3)).getText ().toString ());
    // Characters 4 to 7 of geo:lat,lng?z=zoom are lat, the first parameter, which carries the
    // param colour.
    ForegroundColorSpan[] lat = ((Spanned)format1.getText ())
      .getSpans (4, 7, ForegroundColorSpan.class);
    assertEquals (ContextCompat.getColor (app (), R.color.param), lat [0].getForegroundColor ());
    // With nothing saved, the first format is checked and the zoom field is empty.
    assertTrue (format1.isChecked ());
    assertEquals ("", zoom (dialog).getText ().toString ());

    dialog.findViewById (R.id.format2).performClick ();
    // Spaces around the zoom are trimmed on save, and the second radio button is stored as index
    // 1.
    zoom (dialog).setText (" 12 ");
    dialog.getButton (DialogInterface.BUTTON_POSITIVE).performClick ();

    assertEquals (1, prefs.getInt ("format", -1));
    assertEquals ("12", prefs.getString ("zoom", null));
    assertFalse (dialog.isShowing ());
    assertTrue (activity.isFinishing ());

    mapApp ();
    // Format 1 with zoom 12 shapes the next share: the place goes in both the path and the query,
    // followed by &z=12.
    assertEquals ("geo:" + PLACE + "?q=" + PLACE + "&z=12",
      opened (share (jpeg (tiff (ByteOrder.BIG_ENDIAN)))));
  }

  @Test
  public void cancelAndBackKeepTheSavedValues ()
  {
    // Format 2 is the third radio button, the one that takes no zoom.
    prefs.edit ().putInt ("format", 2).putString ("zoom", "5").commit ();
    SettingsActivity activity = launch ();
    AlertDialog dialog = settings (activity);

    assertTrue (((RadioButton)dialog.findViewById (R.id.format3)).isChecked ());
    assertEquals ("5", zoom (dialog).getText ().toString ());
    // The third format takes no zoom.
    for (int id : new int[] { R.id.zoom_cap1, R.id.zoom_cap2, R.id.zoom, R.id.dec, R.id.inc })
      { assertFalse (dialog.findViewById (id).isEnabled ()); }

    dialog.findViewById (R.id.format1).performClick ();
    assertTrue (zoom (dialog).isEnabled ());
    zoom (dialog).setText ("9");
    // Cancel discards both the format change and the 9.
    dialog.getButton (DialogInterface.BUTTON_NEGATIVE).performClick ();
    assertTrue (activity.isFinishing ());

    SettingsActivity back = launch ();
    AlertDialog dialog2 = settings (back);
    zoom (dialog2).setText ("9");
    // Back acts on key up only; the down event leaves the activity running.
    dialog2.dispatchKeyEvent (new KeyEvent (KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertFalse (back.isFinishing ());
    dialog2.dispatchKeyEvent (new KeyEvent (KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue (back.isFinishing ());

    assertEquals (2, prefs.getInt ("format", -1));
    assertEquals ("5", prefs.getString ("zoom", null));
  }

  @Test
  public void emptyZoomIsSaved ()
  {
    prefs.edit ().putString ("zoom", "7").commit ();
    SettingsActivity activity = launch ();
    AlertDialog dialog = settings (activity);

    // A blank zoom trims to empty, which, unlike ab, is accepted and saved as an empty string.
    zoom (dialog).setText (" ");
    dialog.getButton (DialogInterface.BUTTON_POSITIVE).performClick ();

    assertEquals ("", prefs.getString ("zoom", null));
    assertTrue (activity.isFinishing ());
  }

  @Test
  public void minusAndPlusStepTheZoomOncePerPress ()
  {
    AlertDialog dialog = settings (launch ());
    zoom (dialog).setText ("10");

    // Each short press steps the zoom by one: 10 to 9, then up twice to 11.
    press (dialog, R.id.dec);
    assertEquals ("9", zoom (dialog).getText ().toString ());
    press (dialog, R.id.inc);
    press (dialog, R.id.inc);
    assertEquals ("11", zoom (dialog).getText ().toString ());
  }

  @Test
  public void steppingStaysBetween1And21AndLeavesOtherText ()
  {
    AlertDialog dialog = settings (launch ());

    // Steps stop at 1 and 21, and text that is not a plain number is left as typed in both
    // directions.
    zoom (dialog).setText ("1");
    press (dialog, R.id.dec);
    assertEquals ("1", zoom (dialog).getText ().toString ());

    zoom (dialog).setText ("21");
    press (dialog, R.id.inc);
    assertEquals ("21", zoom (dialog).getText ().toString ());

    zoom (dialog).setText ("1a");
    press (dialog, R.id.inc);
    press (dialog, R.id.dec);
    assertEquals ("1a", zoom (dialog).getText ().toString ());
  }

  @Test
  public void holdingAButtonRepeatsEvery100MsWhilePressed ()
  {
    AlertDialog dialog = settings (launch ());
    zoom (dialog).setText ("10");

    // The press steps, the long click steps at once, then one step 100 ms later; none after the
    // release.
    hold (dialog, R.id.inc);
    assertEquals ("13", zoom (dialog).getText ().toString ());
    hold (dialog, R.id.dec);
    assertEquals ("10", zoom (dialog).getText ().toString ());
  }

  @Test
  public void badZoomIsRefusedAndNothingSaved ()
  {
    SettingsActivity activity = launch ();
    AlertDialog dialog = settings (activity);

    // 0 lies below the range, 22 above it, and ab is no number; each must raise the error dialog
    // and leave the settings dialog open.
    for (String bad : new String[] { "0", "22", "ab" })
    {
      zoom (dialog).setText (bad);
      dialog.getButton (DialogInterface.BUTTON_POSITIVE).performClick ();
      // Lets the error dialog show before it is looked up.
      idle (0);

      AlertDialog msg = ShadowAlertDialog.getLatestAlertDialog ();
      // The error is a separate dialog, not a message on the settings dialog.
      assertNotSame (dialog, msg);
      assertEquals (app ().getString (R.string.err_zoom), shadowOf (msg).getMessage ().toString ());
      assertEquals ("OK", msg.getButton (DialogInterface.BUTTON_POSITIVE).getText ().toString ());
      msg.getButton (DialogInterface.BUTTON_POSITIVE).performClick ();
      assertTrue (dialog.isShowing ());
    }

    // With every OK refused, nothing reaches the preferences and the activity keeps running.
    assertFalse (prefs.contains ("format"));
    assertFalse (prefs.contains ("zoom"));
    assertFalse (activity.isFinishing ());
  }

  //==================================================================================================

  /** The settings dialog, once the activity has shown it. */
  private static AlertDialog settings (SettingsActivity activity)
  {
    // Runs pending main-looper work so that the fragment's dialog exists before it is fetched by
    // tag.
    idle (0);
    return (AlertDialog)((DialogFragment)activity.getSupportFragmentManager ()
      .findFragmentByTag ("settings")).getDialog ();
  }

  private static EditText zoom (AlertDialog dialog)
  {
    return dialog.findViewById (R.id.zoom);
  }

  /** A short press: down, then up. */
  private static void press (AlertDialog dialog, int id)
  {
    View button = dialog.findViewById (id);
    button.dispatchTouchEvent (touch (MotionEvent.ACTION_DOWN));
    button.dispatchTouchEvent (touch (MotionEvent.ACTION_UP));
    idle (0);
  }

  /** Held past the long-press timeout and 100 ms more, then released. */
  private static void hold (AlertDialog dialog, int id)
  {
    View button = dialog.findViewById (id);
    button.dispatchTouchEvent (touch (MotionEvent.ACTION_DOWN));
    // Idling in two parts brings the clock to the long-press timeout, where the long click steps,
    // and then exactly 100 ms further for one repeat.
    idle (ViewConfiguration.getLongPressTimeout ());
    idle (100);
    button.dispatchTouchEvent (touch (MotionEvent.ACTION_UP));
    // The 300 ms after release would expose any repeat that kept running past the up event, since
    // 523 would then read more than 13.
    idle (300);
  }

  private static MotionEvent touch (int action)
  {
    // A touch at (1,1) with zero down and event times; only the action differs between down and
    // up.
    return MotionEvent.obtain (0, 0, action, 1, 1, 0);
  }

  private static void idle (long ms)
  {
    // Advances the main looper's clock by ms and runs the tasks due by then; 0 runs only what is
    // due now.
    shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (ms));
  }
}
