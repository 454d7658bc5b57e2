/*
 * Reads the GPS position stored in an image passed in the EXTRA_STREAM extra and opens it in a map
 * viewer through a geo: URI. onCreate turns the URI into a FileInputStream. For file: URIs it may
 * first ask for storage read permission and then continue in onRequestPermissionsResult, with the
 * File kept in a field between the two calls. exif hands the stream's channel to read_Exif, which
 * walks the JPEG or TIFF structure through read_file and leaves the decoded position in the
 * latitude and longitude fields. exif then builds the URI from the format and zoom preferences and
 * starts the viewer, after which the activity finishes.
 */
package org.cynono.exiflocation;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class ExifActivity extends Activity
  implements ActivityCompat.OnRequestPermissionsResultCallback
{
  /**
   * Set only for file: URIs, so onRequestPermissionsResult can open the same file after the
   * permission prompt.
   */
  private File file;
  /**
   * Filled by read_Exif in decimal degrees, negative for south or west, and meaningful only after
   * it returns 3.
   */
  private double latitude;
  private double longitude;

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate (savedInstanceState);
    // Cleared only while a permission prompt is pending, so the finally block leaves the activity
    // running until onRequestPermissionsResult finishes it.
    boolean done = true;

    try
    {
      // Without this extra the switch is skipped and the activity just finishes.
      Uri uri = getIntent ().getParcelableExtra (Intent.EXTRA_STREAM);

      if (uri != null)
      {
        switch (uri.getScheme ())
        {
          case ContentResolver.SCHEME_CONTENT:
          {
            InputStream in;

            try
            { in = getContentResolver ().openInputStream (uri); }
            catch (FileNotFoundException ex) { return; }

            // exif needs a FileChannel to seek and to measure the size, which only a
            // FileInputStream supplies here.
            if (in instanceof FileInputStream) { exif ((FileInputStream)in); }
            else
            //==========================================================
            // Only content streams backed by a file are handled
            //==========================================================
            {
              try { in.close (); } catch (IOException ex) {}
              return;
            }

            break;
          }

          case ContentResolver.SCHEME_FILE:
          {
            String path = uri.getPath ();

            if (path == null) { return; }  // unlikely

            file = new File (path);

            // Request code 1 here must match the check in onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission (this,
              Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager
              .PERMISSION_GRANTED)
            {
              ActivityCompat.requestPermissions (this, new String[]
                { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
              done = false;  // finished in onRequestPermissionsResult
              return;
            }

            FileInputStream in;

            try { in = new FileInputStream (file); }
            catch (FileNotFoundException ex) { return; }

            // exif closes the stream itself on every return.
            exif (in);
            break;
          }
        }
      }
    }
    finally { if (done) { finish (); } }
  }

  @Override
  public void onRequestPermissionsResult (int requestCode,
    @NonNull String[] permissions, @NonNull int[] grantResults)
  {
    if (requestCode == 1)
    {
      try
      {
        // An empty result array is treated like a denial: nothing is shown and the activity
        // finishes.
        if (grantResults.length > 0
          && grantResults [0]== PackageManager.PERMISSION_GRANTED)
        {
          FileInputStream in;

          try { in = new FileInputStream (file); }
          catch (FileNotFoundException ex) { return; }

          exif (in);
        }
      }
      finally { finish (); }
    }
  }

  /**
   * Maps read_Exif's result code to feedback. 0 ignores the file silently, 1 and 2 show msg1 and
   * msg2, and 3 goes on to build the URI. The finally block closes the stream on every return.
   */
  private void exif (FileInputStream in)
  {
    try
    {
      FileChannel channel = in.getChannel ();
      long size;

      try { size = channel.size (); }
      catch (IOException ex) { return; }

      switch (read_Exif (channel, size))
      {
        case 0:  return;

        case 1:
        {
          Toast.makeText (this, R.string.msg1, Toast.LENGTH_LONG).show ();
          return;
        }

        case 2:
        {
          Toast.makeText (this, R.string.msg2, Toast.LENGTH_LONG).show ();
          return;
        }
      }

      SharedPreferences sp = PreferenceManager
        .getDefaultSharedPreferences (this);
      // Locale.US keeps a dot as the decimal separator, so the comma between the two numbers stays
      // unambiguous; e.g. 48.8583333 and -2.2945 give "48.858333,-2.294500".
      String coordinates = String.format (Locale.US, "%.6f", latitude) + ','
        + String.format (Locale.US, "%.6f", longitude);
      String zoom = sp.getString ("zoom", "");
      String uri;

      // Format 0 gives geo:lat,lng with an optional ?z=. Format 1 repeats the point in a ?q= query
      // with an optional &z=. Format 2 puts the point only in the query on 0,0. With zoom "15",
      // format 1 yields geo:48.858333,-2.294500?q=48.858333,-2.294500&z=15.
      switch (sp.getInt ("format", 0))
      {
        case 1:
          {
            uri = "geo:" + coordinates + "?q=" + coordinates;

            if (zoom.length () > 0) { uri += "&z=" + zoom; }
          }
          break;

        case 2: uri = "geo:0,0?q=" + coordinates;
          break;

        default:
        {
          uri = "geo:" + coordinates;

          if (zoom.length () > 0) { uri += "?z=" + zoom; }
        }
      }

      Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (uri));

      // A null result means no installed app handles the geo: URI, so msg3 is shown instead of
      // calling startActivity, which would throw.
      if (intent.resolveActivity (getPackageManager ()) == null)
      {
        Toast.makeText (this, R.string.msg3, Toast.LENGTH_LONG).show ();
        return;
      }

      startActivity (intent);
    }
    finally { try { in.close (); } catch (IOException ex) {} }
  }

  /**
   * Returns 0 when the file is neither JPEG nor TIFF, 1 when a read fails or a structure check
   * fails, 2 when GPS data is absent or incomplete, and 3 after storing latitude and longitude.
   * Offsets inside the TIFF data count from base, and reads after the header are bounded by base +
   * tiff_size.
   */
  private int read_Exif (FileChannel channel, long size)
  {
    // Scratch buffer reused for every read; 24 bytes is the largest single read, the three
    // rationals of a coordinate. A byte order set from the TIFF header applies to all later reads.
    ByteBuffer buffer = ByteBuffer.allocate (24);

    // The first 4 bytes decide between JPEG and TIFF; a file shorter than that gives 0.
    if (read_file (channel, buffer, size, 4)) { return 0; }

    long base;
    long tiff_size;

    if ((buffer.getShort (0) == (short)0xFFD8
      && buffer.get (2) == (byte)0xFF))
    //================================================================
    // Process JPEG
    //================================================================
    {
      // Skips the 2-byte start marker so the loop begins at the first segment header.
      try { channel.position (2); }
      catch (IOException ex) { return 0; }

      base = 0;
      tiff_size = 0;

      for (short tag;;)
      {
        if (read_file (channel, buffer, size, 4)) { return 1; }

        // Each segment header is a 2-byte marker and a 2-byte big-endian length that counts
        // itself, hence the minus 2; e.g. a length of 0x0010 leaves 14 bytes of body.
        int seg_size = (buffer.getShort (2) & 0xFFFF) - 2;

        // Reaching this marker before any APP1 segment means there is no EXIF block.
        if ((tag = buffer.getShort (0)) == (short)0xFFDA)
          { return 1; }

        if (tag != (short)0xFFE1)
        {
          // Other segments are skipped past their body; if that lands beyond the file end, the
          // next read_file call fails and 1 is returned.
          try { channel.position (channel.position () + seg_size); }
          catch (IOException ex) { return 1; }

          continue;
        }

        //==============================================================
        // APP1
        //==============================================================

        if (seg_size < 14) { return 1; }

        try
        {
          // base is the start of the APP1 body, which must lie wholly within the file.
          if ((base = channel.position ()) + seg_size > size) { return 1; }
        }
        catch (IOException ex) { return 1; }

        // Reads the 6-byte prefix plus the 4-byte TIFF header, leaving the channel at the IFD0
        // offset field.
        if (read_file (channel, buffer, size, 10)) { return 1; }

        if (buffer.getInt (0) != 0x45786966  // "Exif"
          || buffer.getShort (4) != 0) { return 1; }

        // TIFF offsets count from just after the 6-byte prefix, so base moves forward by 6 and the
        // usable size shrinks by 6.
        base += 6;
        tiff_size = seg_size - 6;

        // Each byte-order mark reads the same in either byte order, so it can be tested before the
        // order is set; the buffer stays big-endian for "MM".
        switch (buffer.getShort (6))  // TIFF header
        {
          case 0x4949:  // "II"
          { buffer.order (ByteOrder.LITTLE_ENDIAN); }
            break;

          case 0x4D4D: break;  // "MM"

          default: return 1;
        }

        if (buffer.getShort (8) != 42) { return 1; }
        // The first APP1 segment decides: any failed check above returns 1 rather than looking for
        // another one.
        break;
      }
    }
    else
    //================================================================
    // Process TIFF
    //================================================================
    {
      // A bare TIFF file has its header at offset 0 and uses the whole file as TIFF data.
      base = 0;

      switch (buffer.getShort (0))
      {
        // The little-endian case falls through to the shared break after setting the order.
        case 0x4949:
        { buffer.order (ByteOrder.LITTLE_ENDIAN); }

        case 0x4D4D: break;

        default: return 0;
      }
      
      if (buffer.getShort (2) != 42) { return 0; }
      if ((tiff_size = size) < 8) { return 0; }
    }

    // On either path the channel now sits 4 bytes into the TIFF header, at the IFD0 offset field.
    if (read_file (channel, buffer, base + tiff_size, 4)) { return 1; }

    long offset = buffer.getInt (0) & 0xFFFFFFFFL;  // IFD0

    // An offset below 8 would overlap the header, and at least 4 bytes must remain after it.
    if (offset < 8 || offset + 4 > tiff_size)  // bad IFD0
      { return 1; }

    boolean gps = false;

    //==================================================================
    // Read IFD0
    //==================================================================
    {
      try { channel.position (base + offset); }
      catch (IOException ex) { return 1; }

      if (read_file (channel, buffer, base + tiff_size, 2))
        { return 1; }

      // Each entry is 12 bytes: tag at 0, a type at 2, a count at 4 and a value or offset at 8.
      int entries = buffer.getShort (0) & 0xFFFF;

      while (entries-- > 0)
      {
        if (read_file (channel, buffer, base + tiff_size, 12))
          { return 1; }

        // The value field of this entry holds the GPS directory's offset. Only IFD0 is searched,
        // and the first match wins.
        if (buffer.getShort (0) == (short)0x8825)  // GPS Info IFD
        {
          offset = buffer.getInt (8) & 0xFFFFFFFFL;
          gps = true;
          break;
        }
      }
    }

    if (!gps) { return 2; }  // no GPS Info IFD

    if (offset < 8 || offset + 4 > tiff_size)  // bad GPS Info IFD
      { return 1; }

    //==================================================================
    // Read GPS Info IFD
    //==================================================================
    {
      try { channel.position (base + offset); }
      catch (IOException ex) { return 1; }

      if (read_file (channel, buffer, base + tiff_size, 2))
        { return 1; }

      int entries = buffer.getShort (0) & 0xFFFF;
      // Bit set of the tags seen: 1 latitude ref, 2 latitude, 4 longitude ref, 8 longitude; all
      // four give 15. A repeated tag overwrites the earlier value.
      int retrieve = 0;
      boolean latN = false;
      boolean lngE = false;

      while (entries-- > 0)
      {
        if (read_file (channel, buffer, base + tiff_size, 12))
          { return 1; }

        short tag = buffer.getShort (0);

        switch (tag)
        {
          case 1:  // GPSLatitudeRef
          {
            // The reference must be a 2-byte value stored inline, with the letter at byte 8 and a
            // zero at byte 9.
            if (buffer.getShort (2) != 2 || buffer.getInt (4) != 2)
              { return 1; }

            if (buffer.get (9) != 0) { return 1; }

            if (buffer.get (8) != (byte)'N' && buffer.get (8) != (byte)'S')
              { return 1; }

            latN = buffer.get (8) == (byte)'N';
            retrieve |= 1;
            break;
          }

          case 2:  // GPSLatitude
          case 4:  // GPSLongitude
          {
            // The coordinate must be three rationals, 24 bytes, so it lies at the offset given in
            // the value field rather than inline.
            if (buffer.getShort (2) != 5 || buffer.getInt (4) != 3)
              { return 1; }

            long seek;

            if ((seek = buffer.getInt (8) & 0xFFFFFFFFL) < 8
              || seek + 24 > tiff_size)
              { return 1; }

            try
            {
              // A positional read leaves the channel position after the current entry, so the loop
              // keeps reading the directory in order.
              channel.read (ByteBuffer.wrap (buffer.array (), 0, 24),
                base + seek);
            }
            catch (IOException ex) { return 1; }

            long denominator1 = buffer.getInt (4) & 0xFFFFFFFFL;
            long denominator2 = buffer.getInt (12) & 0xFFFFFFFFL;
            long denominator3 = buffer.getInt (20) & 0xFFFFFFFFL;

            if (denominator1 == 0 || denominator2 == 0
              || denominator3 == 0)
              { return 1; }

            //==========================================================
            // Calculate value
            //==========================================================
            {
              // Degrees plus minutes/60 plus seconds/3600, with each numerator and denominator
              // read as unsigned; e.g. 48/1, 51/1, 30/1 give 48 + 0.85 + 0.008333 = 48.858333.
              double value = (buffer.getInt (0) & 0xFFFFFFFFL)
                / (double)denominator1
                + (buffer.getInt (8) & 0xFFFFFFFFL) / 60d
                  / denominator2 + (buffer.getInt (16)
                    & 0xFFFFFFFFL) / 3600d / denominator3;

              if (tag == 2)  // GPSLatitude
              {
                latitude = value;
                retrieve |= 2;
              }
              else
              {
                longitude = value;
                retrieve |= 8;
              }
            }

            break;
          }

          case 3:  // GPSLongitudeRef
          {
            if (buffer.getShort (2) != 2 || buffer.getInt (4) != 2)
              { return 1; }

            if (buffer.get (9) != 0) { return 1; }

            if (buffer.get (8) != (byte)'E' && buffer.get (8) != (byte)'W')
              { return 1; }

            lngE = buffer.get (8) == (byte)'E';
            retrieve |= 4;
            break;
          }
        }
      }

      // Any missing tag gives 2, the same result as when there is no GPS directory at all.
      if (retrieve != 15) { return 2; }
      // Signs are applied only after the loop, because the reference entries may come before or
      // after the values.
      if (!latN) { latitude = -latitude; }
      if (!lngE) { longitude = -longitude; }
    }

    return 3;
  }

  /**
   * Reads capacity bytes from the current position into the start of the buffer's array and
   * advances the channel. Returns true, meaning failure, when the read would pass the limit size
   * or an IOException occurs. Callers pass the file size or the end of the TIFF data as the limit.
   */
  private boolean read_file (FileChannel channel, ByteBuffer buffer,
    long size, int capacity)
  {
    try
    {
      if (channel.position () + capacity > size) { return true; }
    }
    catch (IOException ex) { return true; }

    try { channel.read (ByteBuffer.wrap (buffer.array (), 0, capacity)); }
    catch (IOException ex) { return true; }

    return false;
  }
}
