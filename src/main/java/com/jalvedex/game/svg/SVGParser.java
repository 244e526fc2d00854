package com.jalvedex.game.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayInputStream;

/**
 * Renders SVG documents to bitmaps with AndroidSVG.
 */
public class SVGParser {

  /**
   * Renders data into a new bitmap of the given config. The bitmap has the document's width and
   * height, or its viewBox size when those are absent (or relative).
   */
  public static Bitmap parse(byte[] data, Bitmap.Config config) {
    SVG svg;
    try {
      svg = SVG.getFromInputStream(new ByteArrayInputStream(data));
    } catch (com.caverock.androidsvg.SVGParseException e) {
      throw new SVGParseException(e);
    }
    float width = svg.getDocumentWidth();
    float height = svg.getDocumentHeight();
    if (width < 0 || height < 0) {
      RectF viewBox = svg.getDocumentViewBox();
      if (viewBox == null) {
        throw new SVGParseException("SVG has neither width/height nor viewBox");
      }
      width = viewBox.width();
      height = viewBox.height();
    }
    Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width), (int) Math.ceil(height), config);
    svg.renderToCanvas(new Canvas(bitmap));
    return bitmap;
  }

}
