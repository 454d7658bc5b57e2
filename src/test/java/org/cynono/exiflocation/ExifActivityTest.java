/*
 * Drives ExifActivity through Robolectric the way other apps would. Outside builds a photo, serves
 * it by a content: or file: URI and starts whatever activity the manifest resolves for
 * ACTION_SEND; the test then reads back the geo: view that was started. Each test checks one
 * outcome (a map opened, a permission requested, or one of three toasts), and that the activity
 * finishes, except while it waits for a permission answer. Faulty photos are made by overwriting
 * single fields of the TIFF data at the offsets Outside names.
 */
package org.cynono.exiflocation;

import static org.cynono.exiflocation.Outside.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith (RobolectricTestRunner.class)
public class ExifActivityTest
{
  private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;

  @Test
  public void sharedPhotoOpensItsPlaceInAMapApp ()
  {
    mapApp ();
    // The untouched photo lies at 35 30' 18'' N, 139 15' 0'' W. That gives 35 + 30/60 +
    // (1800/100)/3600 = 35.505 and 139 + 15/60 = 139.25, which is negated for west, giving PLACE.
    ExifActivity activity = share (jpeg (tiff (ByteOrder.BIG_ENDIAN)));

    assertEquals ("geo:" + PLACE, opened (activity));
    assertTrue (activity.isFinishing ());
  }

  @Test
  @Config (qualifiers = "de-rDE")
  public void decimalCommaLocaleStillWritesPoints ()
  {
    mapApp ();
    assertEquals ("geo:" + PLACE, opened (share (jpeg (tiff (ByteOrder.BIG_ENDIAN)))));
  }

  @Test
  public void photoSharedAsFileWaitsForTheStoragePermission ()
  {
    mapApp ();
    Uri uri = Uri.fromFile (file (jpeg (tiff (ByteOrder.BIG_ENDIAN))));
    // A file: URI needs the read permission, so denying it makes the activity ask with request
    // code 1 instead of opening at once.
    shadowOf (app ()).denyPermissions (READ);
    ExifActivity activity = start (send (uri));

    ShadowActivity.PermissionsRequest request = shadowOf (activity).getLastRequestedPermission ();
    assertEquals (1, request.requestCode);
    assertEquals (READ, request.requestedPermissions [0]);
    assertFalse (activity.isFinishing ());

    // The activity keeps running until this simulated answer arrives; a grant then reads the file
    // and opens the map.
    activity.onRequestPermissionsResult (1, new String[] { READ },
      new int[] { PackageManager.PERMISSION_GRANTED });
    assertEquals ("geo:" + PLACE, opened (activity));
    assertTrue (activity.isFinishing ());
  }

  @Test
  public void deniedOrEmptyPermissionAnswerOnlyFinishes ()
  {
    mapApp ();
    Uri uri = Uri.fromFile (file (jpeg (tiff (ByteOrder.BIG_ENDIAN))));
    shadowOf (app ()).denyPermissions (READ);

    ExifActivity denied = start (send (uri));
    denied.onRequestPermissionsResult (1, new String[] { READ },
      new int[] { PackageManager.PERMISSION_DENIED });
    assertNull (opened (denied));
    assertTrue (denied.isFinishing ());

    ExifActivity empty = start (send (uri));
    empty.onRequestPermissionsResult (1, new String[0], new int[0]);
    assertNull (opened (empty));
    assertTrue (empty.isFinishing ());
  }

  @Test
  public void grantedPermissionOpensAFileAtOnce ()
  {
    mapApp ();
    shadowOf (app ()).grantPermissions (READ);
    ExifActivity activity =
      start (send (Uri.fromFile (file (jpeg (tiff (ByteOrder.BIG_ENDIAN))))));

    assertNull (shadowOf (activity).getLastRequestedPermission ());
    assertEquals ("geo:" + PLACE, opened (activity));
    assertTrue (activity.isFinishing ());
  }

  @Test
  public void saysWhyNoMapOpens ()
  {
    ByteBuffer zero = tiff (ByteOrder.BIG_ENDIAN);
    // Byte 84 is the denominator of the latitude degrees, so zero there makes the latitude
    // unreadable, reported as msg1.
    zero.putInt (LAT_DEGREES_DENOMINATOR, 0);
    assertToast (R.string.msg1, share (jpeg (zero)));

    ByteBuffer noGps = tiff (ByteOrder.BIG_ENDIAN);
    // Offset 10 holds the only tag in IFD0, 0x8825; any other tag leaves the photo without GPS
    // data, which is msg2.
    noGps.putShort (GPS_TAG, (short)0x0100);
    assertToast (R.string.msg2, share (jpeg (noGps)));

    // mapApp is not called here, so nothing takes the geo: view and msg3 reports it.
    assertToast (R.string.msg3, share (jpeg (tiff (ByteOrder.BIG_ENDIAN))));

    ShadowToast.reset ();
    ExifActivity png = share (new byte[] { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
    assertEquals (0, ShadowToast.shownToastCount ());
    assertNull (opened (png));
    assertTrue (png.isFinishing ());
  }

  //==================================================================================================
  // The rules of read_Exif
  //==================================================================================================

  @Test
  public void readsBothByteOrdersAndTiffFiles ()
  {
    mapApp ();
    // The same place must come out whichever byte order the TIFF header names, and whether the
    // TIFF sits inside a JPEG APP1 or is shared bare.
    assertEquals ("geo:" + PLACE, opened (share (jpeg (tiff (ByteOrder.LITTLE_ENDIAN)))));
    // South and east: only the latitude is negated.
    assertEquals ("geo:-35.505000,139.250000",
      opened (share (tiff (ByteOrder.LITTLE_ENDIAN, 'S', 'E').array ())));
    assertEquals ("geo:" + PLACE, opened (share (tiff (ByteOrder.BIG_ENDIAN).array ())));
  }

  @Test
  public void malformedExifShowsMsg1 ()
  {
    byte[] notExif = jpeg (tiff (ByteOrder.BIG_ENDIAN));
    // Index 15 is the f of Exif, past SOI, the six-byte APP0 and the APP1 marker and length; Exig
    // no longer marks an Exif segment.
    notExif [12 + 3] = 'g';
    assertToast (R.string.msg1, share (notExif));

    // The APP0 becomes a start of scan: the APP1 after it is image data.
    byte[] sosFirst = jpeg (tiff (ByteOrder.BIG_ENDIAN));
    sosFirst [3] = (byte)0xDA;
    assertToast (R.string.msg1, share (sosFirst));

    ByteBuffer ifd0 = tiff (ByteOrder.BIG_ENDIAN);
    // Inside the header, where the IFD0 offset's high half would read as an empty IFD.
    ifd0.putInt (IFD0_OFFSET, 4);
    assertToast (R.string.msg1, share (jpeg (ifd0)));

    ByteBuffer refType = tiff (ByteOrder.BIG_ENDIAN);
    // Offset 30 is the type field of the GPSLatitudeRef entry; tiff writes 2 there, and any other
    // type counts as malformed, not missing.
    refType.putShort (LAT_REF_TYPE, (short)3);
    assertToast (R.string.msg1, share (jpeg (refType)));

    ByteBuffer refLetter = tiff (ByteOrder.BIG_ENDIAN);
    refLetter.put (LAT_REF, (byte)'E');
    assertToast (R.string.msg1, share (jpeg (refLetter)));
  }

  @Test
  public void missingRefShowsMsg2 ()
  {
    ByteBuffer noRef = tiff (ByteOrder.BIG_ENDIAN);
    // Offset 28 is the tag of that entry; renumbering it leaves the GPS IFD without a latitude
    // ref, which reports as no location (msg2) rather than malformed.
    noRef.putShort (LAT_REF_TYPE - 2, (short)7);
    assertToast (R.string.msg2, share (jpeg (noRef)));
  }

  @Test
  public void savedFormatAndZoomNameTheUri ()
  {
    mapApp ();
    byte[] photo = jpeg (tiff (ByteOrder.BIG_ENDIAN));

    // commit writes synchronously, so the activity started next reads these values; format 0 with
    // zoom 7 appends ?z=7.
    PreferenceManager.getDefaultSharedPreferences (app ()).edit ()
      .putInt ("format", 0).putString ("zoom", "7").commit ();
    assertEquals ("geo:" + PLACE + "?z=7", opened (share (photo)));

    PreferenceManager.getDefaultSharedPreferences (app ()).edit ()
      .putInt ("format", 2).commit ();
    // Format 2 leaves out the zoom, though the 7 is still stored, and puts the place in the query
    // of geo:0,0.
    assertEquals ("geo:0,0?q=" + PLACE, opened (share (photo)));
  }

  // The reset keeps a later check in the same test from seeing this toast.
  private static void assertToast (int id, ExifActivity activity)
  {
    assertEquals (app ().getString (id), ShadowToast.getTextOfLatestToast ());
    assertNull (opened (activity));
    assertTrue (activity.isFinishing ());
    ShadowToast.reset ();
  }
}
