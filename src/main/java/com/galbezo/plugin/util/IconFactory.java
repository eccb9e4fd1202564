/*
 * Loads marker images from the app's assets as map BitmapDescriptors and picks the charge-point
 * pin file to load. getBitmapDescriptorForPath caches results by path and dispatches on the
 * lower-cased file extension to an SVG renderer or a PNG/JPG decoder, both scaled by the display's
 * scaledDensity. determineChargePointIcon uses ChargePointIconBuilder to form the pin name and
 * returns an SVG path under the pins folder, ready for getBitmapDescriptorForPath.
 */
package com.galbezo.plugin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.galbezo.plugin.models.ChargePointCategory;
import com.galbezo.plugin.models.NMMarker;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

public class IconFactory {
  private static final String SVG_EXTENSION = "svg";
  private static final String PNG_EXTENSION = "png";
  private static final String JPG_EXTENSION = "jpg";

  private static final String PINS_PATH = "www/assets/images/pins/";

  Context mContext;

  /**
   * Cache keyed by asset path; only successful loads are stored, so a failed path is loaded again
   * on every request.
   */
  HashMap<String, BitmapDescriptor> mBitmapDescriptorHashMap;

  public IconFactory(Context context) {
    mContext = context;
    mBitmapDescriptorHashMap = new HashMap<String, BitmapDescriptor>();
  }

  public BitmapDescriptor getBitmapDescriptorForPath(String path) {

    BitmapDescriptor bitmapDescriptor = mBitmapDescriptorHashMap.get(path);

    if (bitmapDescriptor == null) {
      String fileExtension = getFileExtensionFromString(path);
      // Any other extension, including none, leaves the descriptor null, which is returned and not
      // cached.
      if (fileExtension.equals(SVG_EXTENSION)) {
        bitmapDescriptor = getBitmapDescriptorFromSVGGraphic(path);
      } else if (fileExtension.equals(PNG_EXTENSION) || fileExtension.equals(JPG_EXTENSION)) {
        bitmapDescriptor = getBitmapDescriptorFromPngOrJpgGraphic(path);
      }
      addBitmapDescriptorToHashMap(bitmapDescriptor, path);
    }
    return bitmapDescriptor;
  }

  private void addBitmapDescriptorToHashMap(BitmapDescriptor bitmapDescriptor, String path) {
    if ((bitmapDescriptor != null) && (mBitmapDescriptorHashMap != null)) {
      mBitmapDescriptorHashMap.put(path, bitmapDescriptor);
    }
  }

  private BitmapDescriptor getBitmapDescriptorFromPngOrJpgGraphic(String filePath) {
    BitmapDescriptor bitmapDescriptor;
    InputStream bitmapInputStream = null;

    try {
      // The path is relative to the assets folder, so paths built by determineChargePointIcon can
      // be opened unchanged.
      bitmapInputStream = mContext.getAssets().open(filePath);
      Bitmap pngBitmap = BitmapFactory.decodeStream(bitmapInputStream);
      // Scales by the truncated scaledDensity minus one, and by at least one. For example, 3.0
      // doubles the size, and 2.0 or less keeps it.
      int scale = Math.max(1, (int) getDisplayDensity().scaledDensity - 1);
      // Filtering is off, so enlarged pixels are repeated rather than smoothed.
      Bitmap resizedBitmap = Bitmap.createScaledBitmap(pngBitmap, pngBitmap.getWidth() * scale, pngBitmap.getHeight() * scale, false);
      bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(resizedBitmap);
    } catch (IOException e) {
      e.printStackTrace();
      bitmapDescriptor = null;
    } finally {
      // Closed in finally so the asset stream is released whether decoding succeeds or throws.
      if (bitmapInputStream != null) {
        try {
          bitmapInputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return bitmapDescriptor;
  }

  private BitmapDescriptor getBitmapDescriptorFromSVGGraphic(String path) {
    BitmapDescriptor bitmapDescriptor;

    try {
      SVG svg = SVG.getFromAsset(mContext.getAssets(), path);

      float width = svg.getDocumentWidth();
      float height = svg.getDocumentHeight();

      // Fixing the view box to the original size before width and height change makes the renderer
      // scale the drawing to the new size instead of cropping it.
      svg.setDocumentViewBox(0, 0, width, height);
      // Unlike the PNG path, SVGs use the full scaledDensity, e.g. a 20 by 30 document becomes 60
      // by 90 pixels at 3.0.
      float commonScale = getDisplayDensity().scaledDensity;

      svg.setDocumentWidth(width * commonScale);
      svg.setDocumentHeight(height * commonScale);

      Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
      // Sizes are rounded to whole pixels; ARGB_8888 keeps an alpha channel, so areas the SVG does
      // not paint stay transparent.
      Bitmap bitmap = Bitmap.createBitmap(Math.round(svg.getDocumentWidth()), Math.round(svg.getDocumentHeight()), bitmapConfig);

      Canvas bitmapCanvas = new Canvas(bitmap);
      svg.renderToCanvas(bitmapCanvas);
      bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);

    } catch (SVGParseException e) {
      e.printStackTrace();
      bitmapDescriptor = null;
    } catch (IOException e) {
      e.printStackTrace();
      bitmapDescriptor = null;
    }

    return bitmapDescriptor;
  }

  private String getFileExtensionFromString(String filenameString) {
    String extension;
    int lastDotPos = filenameString.lastIndexOf('.');
    int lastSlashPos;
    int lastBackSlashPos = filenameString.lastIndexOf('\\');
    int lastForwardSlashPos = filenameString.lastIndexOf('/');
    lastSlashPos = (Math.max(lastBackSlashPos, lastForwardSlashPos));

    // A dot counts only after the last slash or backslash, e.g. "a.b/c" yields "" and "pins/x.SVG"
    // yields "svg".
    if (lastDotPos > lastSlashPos) {
      extension = filenameString.substring(lastDotPos + 1);
    } else {
      extension = "";
    }
    return extension.toLowerCase();
  }

  public DisplayMetrics getDisplayDensity() {
    return mContext.getResources().getDisplayMetrics();
  }

  /**
   * Determines the path of the (SVG) graphic, representing a pin-like marker icon, based on the argument marker.
   * The final icon determination process depends on the value of the ChargePoint's category attributes.
   * Two different methods may be used to generate the icon string, depending on the array size of the connector attribute.
   *
   * @param marker The marker, which an Icon must be created for.
   * @return A String with the final marker icon.
   */
  public String determineChargePointIcon(NMMarker marker) {
    ChargePointIconBuilder chargePointIconBuilder = new ChargePointIconBuilder();
    String iconString;

    // Every category other than EWE uses the single aggregated status.
    if (marker.category != ChargePointCategory.EWE) {
      iconString = chargePointIconBuilder
        .aggregatedStatus(marker.aggregatedStatus)
        .wallbox(marker.category)
        .favorite(marker.isFavorite)
        .build();
    } else { //EWE specific conditional
      // Exactly two connectors give a status pair built from both connectors; three or more give a
      // pair that sums up how many are available; zero or one fall back to the aggregated status.
      if (marker.connectors.length == 2) {
        iconString = chargePointIconBuilder
          .connectors(Arrays.asList(marker.connectors))
          .wallbox(marker.category)
          .favorite(marker.isFavorite)
          .build();
      } else if (marker.connectors.length >= 3) {
        iconString = chargePointIconBuilder
          .connectorStatusMapping(Arrays.asList(marker.connectors))
          .wallbox(marker.category)
          .favorite(marker.isFavorite)
          .build();
      } else {
        iconString = chargePointIconBuilder
          .aggregatedStatus(marker.aggregatedStatus)
          .wallbox(marker.category)
          .favorite(marker.isFavorite)
          .build();
      }
    }

    // A builder result of "x-favorite", for example, becomes
    // "www/assets/images/pins/x-favorite.svg".
    return PINS_PATH + iconString + '.' + SVG_EXTENSION;
  }
}
