/*
 * Edits the two preferences ExifActivity reads when building a geo: URI. "format" is an int from 0
 * to 2 choosing the URI form, and "zoom" is a string that is either empty or a number from 1 to
 * 21. The activity only hosts settings_DialogFragment, which loads both values into radio buttons
 * and a text field, checks them when OK is pressed, commits them and finishes the activity. Cancel
 * and Back finish without saving. A bad zoom is reported through show_msg in a msg_DialogFragment
 * while the settings dialog stays open.
 */
package org.cynono.exiflocation;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ScaleXSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

public class SettingsActivity extends AppCompatActivity
{
  /**
   * True only on a fresh launch, so a recreated activity, whose dialog fragment the fragment
   * manager restores, does not show a second one.
   */
  private boolean start;

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    start = (savedInstanceState == null);
  }

  @Override
  protected void onResume ()
  {
    super.onResume ();

    if (start)
    {
      settings_DialogFragment settings = new
        settings_DialogFragment ();

      // Not cancelable, so only the buttons and the key listener close it, and whichever does also
      // finishes the activity.
      settings.setCancelable (false);
      settings.show (getSupportFragmentManager (), "settings");
      start = false;
    }
  }

  /**
   * The message text travels in the fragment's arguments rather than a field, so it is still there
   * when the fragment is recreated.
   */
  private void show_msg (int id)
  {
    msg_DialogFragment msg = new msg_DialogFragment ();
    msg.setCancelable (false);

    Bundle bundle = new Bundle ();
    bundle.putString ("msg", getString (id));
    msg.setArguments (bundle);
    msg.show (getSupportFragmentManager (), "show_msg");
  }

  public static class settings_DialogFragment extends DialogFragment
  {
    /**
     * The views are kept in fields so the inner listener classes can read them and enable or
     * disable them.
     */
    private SharedPreferences prefs;
    private RadioGroup format;
    private RadioButton format1;
    private RadioButton format2;
    private RadioButton format3;
    private TextView zoom_cap1;
    private TextView zoom_cap2;
    private EditText zoom;
    private Button dec;
    private Button inc;

    @NonNull
    @Override
    public Dialog onCreateDialog (@Nullable Bundle savedInstanceState)
    {
      FragmentActivity context = getActivity ();
      View view = context.getLayoutInflater ()
        .inflate (R.layout.settings_dialog, null);

      // The same default preferences that ExifActivity reads.
      prefs = PreferenceManager.getDefaultSharedPreferences (context);

      //================================================================
      // Retrieve views
      //================================================================

      format = view.findViewById (R.id.format);
      // Registered before any button is checked, so the initial setChecked below already enables
      // or disables the zoom controls.
      format.setOnCheckedChangeListener
        (new format_OnCheckedChangeListener ());
      format1 = view.findViewById (R.id.format1);
      format2 = view.findViewById (R.id.format2);
      format3 = view.findViewById (R.id.format3);

      //================================================================
      // Set colored strings
      //================================================================
      {
        // Each radio label spells out the URI form it selects, with its placeholders in the param
        // color. The labels match ExifActivity's formats 0, 1 and 2 in order.
        int color =
          ContextCompat.getColor (context, R.color.param);
        String lat = getString (R.string.lat);
        String lng = getString (R.string.lng);
        String zoom = getString (R.string.zoom);
        SpannableStringBuilder ssb = new SpannableStringBuilder ();
        // Offset where the placeholder just appended begins, reused for each span.
        int start;
        ssb.append ("geo:");

        start = ssb.length ();
        ssb.append (lat);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append (",");

        start = ssb.length ();
        ssb.append (lng);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append ("?z=");

        start = ssb.length ();
        ssb.append (zoom);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // start still marks the zoom placeholder, so only that part is narrowed to 80% width.
        ssb.setSpan (new ScaleXSpan (0.8f), start, ssb.length (),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        format1.setText (ssb);

        ssb.clear ();
        ssb.append ("geo:");

        start = ssb.length ();
        ssb.append (lat);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append (",");

        start = ssb.length ();
        ssb.append (lng);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append ("?q=");

        start = ssb.length ();
        ssb.append (lat);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append (",");

        start = ssb.length ();
        ssb.append (lng);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append ("&z=");

        start = ssb.length ();
        ssb.append (zoom);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.setSpan (new ScaleXSpan (0.8f), start, ssb.length (),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        format2.setText (ssb);

        ssb.clear ();
        // This form has no zoom part, which is why format_OnCheckedChangeListener disables the
        // zoom controls for it.
        ssb.append ("geo:0,0?q=");

        start = ssb.length ();
        ssb.append (lat);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ssb.append (",");

        start = ssb.length ();
        ssb.append (lng);
        ssb.setSpan (new ForegroundColorSpan (color), start,
          ssb.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        format3.setText (ssb);
      }

      zoom_cap1 = view.findViewById (R.id.zoom_cap1);
      zoom_cap2 = view.findViewById (R.id.zoom_cap2);
      zoom = view.findViewById (R.id.zoom);
      // An empty saved zoom means none was set, and the field then starts blank.
      zoom.setText (prefs.getString ("zoom", ""));
      dec = view.findViewById (R.id.dec);
      dec.setOnTouchListener (new dec_OnTouchListener ());
      dec.setOnLongClickListener (new dec_OnLongClickListener ());
      inc = view.findViewById (R.id.inc);
      inc.setOnTouchListener (new inc_OnTouchListener ());
      inc.setOnLongClickListener (new inc_OnLongClickListener ());

      // Any other stored value falls back to the first form, matching ExifActivity's default case.
      switch (prefs.getInt ("format", 0))
      {
        case 1: format2.setChecked (true); break;
        case 2: format3.setChecked (true); break;
        default: format1.setChecked (true); break;
      }

      AlertDialog.Builder builder = new AlertDialog.Builder (context);
      builder.setView (view);
      builder.setTitle (R.string.settings);
      // The listeners are null here because onResume replaces the button handlers, so that OK can
      // keep the dialog open on a bad zoom.
      builder.setPositiveButton (R.string.ok, null);
      builder.setNegativeButton (R.string.cancel, null);
      AlertDialog dialog = builder.create ();

      // Starts with the keyboard hidden, and pans the dialog rather than resizing it when the
      // keyboard is shown.
      dialog.getWindow ()
        .setSoftInputMode (WindowManager.LayoutParams
          .SOFT_INPUT_STATE_HIDDEN
        | WindowManager.LayoutParams
          .SOFT_INPUT_ADJUST_PAN);

      dialog.setOnKeyListener (new OnKeyListener ());
      return dialog;
    }

    @Override
    public void onResume ()
    {
      super.onResume ();
      // The buttons exist only once the dialog is shown, so these listeners are set here rather
      // than in onCreateDialog. A listener set through getButton does not dismiss the dialog by
      // itself.
      AlertDialog dialog = (AlertDialog)getDialog ();

      dialog.getButton (DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener (new ok_OnClickListener ());

      dialog.getButton (DialogInterface.BUTTON_NEGATIVE)
        .setOnClickListener (new cancel_OnClickListener ());
    }

    /**
     * Steps down only from a plain number in 2..21, so the result stays in 1..21; e.g. "21"
     * becomes "20", while "1", blank or other text is left alone.
     */
    private void dec_zoom ()
    {
      String s = zoom.getText ().toString ().trim ();

      if (s.matches ("^[0-9]+$"))
      {
        int n = Integer.parseInt (s);

        if (n > 1 && n <= 21)
          { zoom.setText (Integer.toString (n - 1)); }
      }
    }

    /**
     * Steps up only from 1..20; a blank field is not filled in, so pressing + on it does nothing.
     */
    private void inc_zoom ()
    {
      String s = zoom.getText ().toString ().trim ();

      if (s.matches ("^[0-9]+$"))
      {
        int n = Integer.parseInt (s);

        if (n >= 1 && n < 21)
          { zoom.setText (Integer.toString (n + 1)); }
      }
    }

    private class format_OnCheckedChangeListener
      implements RadioGroup.OnCheckedChangeListener
    {
      @Override
      public void onCheckedChanged (RadioGroup group, int button)
      {
        // Only the third form ignores zoom, so the zoom controls are greyed out only for it.
        boolean enable = (button != R.id.format3);
        zoom_cap1.setEnabled (enable);
        zoom_cap2.setEnabled (enable);
        zoom.setEnabled (enable);
        dec.setEnabled (enable);
        inc.setEnabled (enable);
      }
    }

    private class dec_OnTouchListener implements View.OnTouchListener
    {
      @Override
      public boolean onTouch (View v, MotionEvent event)
      {
        // One step on press. Returning false lets the button still detect a long click.
        if (event.getAction () == MotionEvent.ACTION_DOWN)
          { dec_zoom (); }

        return false;  // allow long click
      }
    }

    private class dec_OnLongClickListener
      implements View.OnLongClickListener
    {
      @Override
      public boolean onLongClick (View v)
      {
        // Runs one step at once, then keeps repeating while the button stays pressed.
        new dec_Runnable ().run ();
        return true;
      }
    }

    private class dec_Runnable implements Runnable
    {
      @Override
      public void run ()
      {
        // Re-posts itself every 100 ms and stops once the button is no longer pressed.
        if (dec.isPressed ())
        {
          dec_zoom ();
          dec.postDelayed (this, 100);
        }
      }
    }

    private class inc_OnTouchListener implements View.OnTouchListener
    {
      @Override
      public boolean onTouch (View v, MotionEvent event)
      {
        if (event.getAction () == MotionEvent.ACTION_DOWN)
          { inc_zoom (); }

        return false;  // allow long click
      }
    }

    private class inc_OnLongClickListener
      implements View.OnLongClickListener
    {
      @Override
      public boolean onLongClick (View v)
      {
        // E.g. holding + from 15 gives 16 on touch, 17 at the long click, then one more every 100
        // ms until 21.
        new inc_Runnable ().run ();
        return true;
      }
    }

    private class inc_Runnable implements Runnable
    {
      @Override
      public void run ()
      {
        if (inc.isPressed ())
        {
          inc_zoom ();
          inc.postDelayed (this, 100);
        }
      }
    }

    private class ok_OnClickListener implements View.OnClickListener
    {
      @Override
      public void onClick (View v)
      {
        SettingsActivity context =
          (SettingsActivity)getActivity ();

        // n stays 0 for text that is not all digits, so such text fails the range check below.
        String s = zoom.getText ().toString ().trim ();
        int n = 0;

        if (s.length () > 0)
        //==============================================================
        // Do not check zoom when empty
        //==============================================================
        {
          if (s.matches ("^[0-9]+$")) { n = Integer.parseInt (s); }

          // A zoom out of range or not numeric shows err_zoom and returns without saving, leaving
          // the dialog open.
          if (n < 1 || n > 21)
          {
            context.show_msg (R.string.err_zoom);
            return;
          }
        }

        // An empty zoom is saved as "", which ExifActivity treats as no zoom parameter.
        SharedPreferences.Editor ed = prefs.edit ();

        // n is reused here for the format code 0, 1 or 2 of the checked radio button.
        switch (format.getCheckedRadioButtonId ())
        {
          case R.id.format2: n = 1; break;
          case R.id.format3: n = 2; break;
          default: n = 0; break;
        }

        ed.putInt ("format", n);
        ed.putString ("zoom", s);
        // commit writes synchronously, so the values are stored before the activity finishes.
        ed.commit ();
        getDialog ().dismiss ();
        context.finish ();
      }
    }

    private class cancel_OnClickListener
      implements View.OnClickListener
    {
      @Override
      public void onClick (View v)
      {
        // Nothing is written, so the preferences keep their previous values.
        getDialog ().dismiss ();
        getActivity ().finish ();
      }
    }

    private class OnKeyListener
      implements DialogInterface.OnKeyListener
    {
      @Override
      public boolean onKey (DialogInterface dialog, int keyCode,
        KeyEvent event)
      {
        // Back is consumed on both down and up, and acting only on up closes the dialog once per
        // press.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
          //==========================================================
          // Dismiss on ACTION_UP
          //==========================================================

          if (event.getAction () == KeyEvent.ACTION_UP)
          {
            getDialog ().dismiss ();
            getActivity ().finish ();
          }

          return true;
        }

        // Other keys keep their default handling.
        return false;
      }
    }
  }

  /**
   * Shows a message dialog whose single OK button only dismisses it.
   */
  public static class msg_DialogFragment extends DialogFragment
  {
    @NonNull
    @Override
    public Dialog onCreateDialog (@Nullable Bundle savedInstanceState)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder (
        getActivity ());

      // The text put under the "msg" key by show_msg.
      builder.setMessage (getArguments ().getString ("msg"));
      builder.setPositiveButton (R.string.ok, null);
      return builder.create ();
    }
  }
}
