package org.cynono.exiflocation;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays the programs outside the app (launcher, gallery, map app) and builds the shared photos.
 */
final class Outside
{
  /** Where the example photo lies: 35/1 30/1 1800/100 N, 139/1 15/1 0/1 W. */
  static final String PLACE = "35.505000,-139.250000";

  private Outside () {}

  static Application app ()
  {
    return RuntimeEnvironment.getApplication ();
  }

  /** Starts the activity that the manifest resolves the intent to, as Android does. */
  @SuppressWarnings ("unchecked")
  static <T extends Activity> T start (Intent intent)
  {
    ResolveInfo info = app ().getPackageManager ()
      .resolveActivity (intent, PackageManager.MATCH_DEFAULT_ONLY);
    assertNotNull ("no activity in the manifest takes " + intent, info);

    try
    {
      Class<T> type = (Class<T>)Class.forName (info.activityInfo.name);
      return Robolectric.buildActivity (type, intent).setup ().get ();
    }
    catch (ClassNotFoundException ex) { throw new AssertionError (ex); }
  }

  /** What a launcher starts. */
  static SettingsActivity launch ()
  {
    Intent intent = app ().getPackageManager ()
      .getLaunchIntentForPackage (app ().getPackageName ());
    assertNotNull ("the manifest names no launcher activity", intent);
    return start (intent);
  }

  /** A gallery's share: ACTION_SEND with the photo as a content: URI served as a file stream. */
  static ExifActivity share (byte[] photo)
  {
    File file = file (photo);
    Uri uri = Uri.parse ("content://gallery/photos/" + file.getName ());
    shadowOf (app ().getContentResolver ()).registerInputStreamSupplier (uri,
      () -> {
        try { return new FileInputStream (file); }
        catch (FileNotFoundException ex) { throw new UncheckedIOException (ex); }
      });
    return start (send (uri));
  }

  static Intent send (Uri uri)
  {
    return new Intent (Intent.ACTION_SEND).setType ("image/jpeg")
      .setPackage (app ().getPackageName ())
      .putExtra (Intent.EXTRA_STREAM, uri);
  }

  static File file (byte[] photo)
  {
    try
    {
      File file = File.createTempFile ("photo", ".jpg", app ().getCacheDir ());

      try (FileOutputStream out = new FileOutputStream (file)) { out.write (photo); }

      return file;
    }
    catch (IOException ex) { throw new UncheckedIOException (ex); }
  }

  /** Installs a map app that takes ACTION_VIEW on geo: URIs. */
  static void mapApp ()
  {
    ComponentName map = new ComponentName ("org.example.maps", "org.example.maps.Map");
    IntentFilter filter = new IntentFilter (Intent.ACTION_VIEW);
    filter.addCategory (Intent.CATEGORY_DEFAULT);
    filter.addDataScheme ("geo");
    shadowOf (app ().getPackageManager ()).addActivityIfNotPresent (map);
    shadowOf (app ().getPackageManager ()).addIntentFilterForActivity (map, filter);
  }

  /** The geo: URI that the activity started, or null. */
  static String opened (Activity activity)
  {
    Intent intent = shadowOf (activity).getNextStartedActivity ();

    if (intent == null) { return null; }

    return intent.getAction ().equals (Intent.ACTION_VIEW) ? intent.getDataString () : null;
  }

  //==================================================================================================
  // Photos. TIFF layout: header at 0, IFD0 at 8 with one GPS Info IFD entry at 10, GPS Info IFD
  // at 26 with the entries GPSLatitudeRef at 28, GPSLatitude at 40, GPSLongitudeRef at 52 and
  // GPSLongitude at 64, the latitude rationals at 80 and the longitude rationals at 104.
  //==================================================================================================

  static final int IFD0_OFFSET = 4;
  static final int GPS_TAG = 10;
  static final int LAT_REF_TYPE = 30;
  static final int LAT_REF = 36;
  static final int LAT_DEGREES_DENOMINATOR = 84;

  /** The example photo's TIFF data, with the refs given. */
  static ByteBuffer tiff (ByteOrder order, char latRef, char lngRef)
  {
    ByteBuffer b = ByteBuffer.allocate (128).order (order);
    b.putShort (order == ByteOrder.LITTLE_ENDIAN ? (short)0x4949 : (short)0x4D4D)
      .putShort ((short)42).putInt (8);
    b.putShort ((short)1).putShort ((short)0x8825).putShort ((short)4).putInt (1).putInt (26)
      .putInt (0);
    b.putShort ((short)4);
    b.putShort ((short)1).putShort ((short)2).putInt (2).put ((byte)latRef).put (new byte[3]);
    b.putShort ((short)2).putShort ((short)5).putInt (3).putInt (80);
    b.putShort ((short)3).putShort ((short)2).putInt (2).put ((byte)lngRef).put (new byte[3]);
    b.putShort ((short)4).putShort ((short)5).putInt (3).putInt (104);
    b.putInt (0);
    b.putInt (35).putInt (1).putInt (30).putInt (1).putInt (1800).putInt (100);
    b.putInt (139).putInt (1).putInt (15).putInt (1).putInt (0).putInt (1);
    return b;
  }

  static ByteBuffer tiff (ByteOrder order)
  {
    return tiff (order, 'N', 'W');
  }

  /** A JPEG: SOI, an APP0 that is skipped, then APP1 with the Exif header and the TIFF data. */
  static byte[] jpeg (ByteBuffer tiff)
  {
    ByteBuffer b = ByteBuffer.allocate (2 + 6 + 4 + 6 + tiff.capacity () + 4);
    b.putShort ((short)0xFFD8);
    b.putShort ((short)0xFFE0).putShort ((short)4).putShort ((short)0);
    b.putShort ((short)0xFFE1).putShort ((short)(2 + 6 + tiff.capacity ()))
      .put ("Exif\0\0".getBytes ()).put (tiff.array ());
    b.putShort ((short)0xFFDA).putShort ((short)2);
    return b.array ();
  }
}
