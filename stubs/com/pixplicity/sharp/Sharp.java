/*
 * Draws only the rect elements of an SVG raw resource onto a bitmap sized by the svg tag, where
 * the real library also draws paths, circles and other shapes.
 */
package com.pixplicity.sharp;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Xml;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Stand-in for the Sharp SVG library, which is not served: a plain renderer for the rect shapes
 * of an SVG resource, each filled with the paint that the element listener hands back.
 */
public class Sharp {

    private final Resources resources;
    private final int resourceId;
    private OnSvgElementListener listener;

    private Sharp(Resources resources, int resourceId) {
        this.resources = resources;
        this.resourceId = resourceId;
    }

    public static Sharp loadResource(Resources resources, int resourceId) {
        return new Sharp(resources, resourceId);
    }

    public void setOnElementListener(OnSvgElementListener listener) {
        this.listener = listener;
    }

    public void into(ImageView view) {
        view.setImageDrawable(new BitmapDrawable(view.getResources(), render()));
    }

    private Bitmap render() {
        try (InputStream in = resources.openRawResource(resourceId)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            Canvas canvas = null;
            Bitmap bitmap = null;
            RectF canvasBounds = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("svg")) {
                    bitmap = Bitmap.createBitmap(number(parser, "width"), number(parser, "height"), Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(bitmap);
                    canvasBounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    if (listener != null) {
                        listener.onSvgStart(canvas, canvasBounds);
                    }
                } else if (canvas != null && tag.equals("rect")) {
                    drawShape(parser, canvas, canvasBounds);
                }
            }
            if (canvas != null && listener != null) {
                listener.onSvgEnd(canvas, canvasBounds);
            }
            return bitmap;
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable SVG resource " + resourceId, e);
        }
    }

    private void drawShape(XmlPullParser parser, Canvas canvas, RectF canvasBounds) {
        float x = number(parser, "x");
        float y = number(parser, "y");
        RectF bounds = new RectF(x, y, x + number(parser, "width"), y + number(parser, "height"));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        String fill = parser.getAttributeValue(null, "fill");
        // Only the fill attribute sets the colour; style attributes and gradients, which the real
        // library reads, are ignored.
        paint.setColor(fill == null ? Color.BLACK : Color.parseColor(fill));
        String id = parser.getAttributeValue(null, "id");
        if (listener != null) {
            bounds = listener.onSvgElement(id, bounds, bounds, canvas, canvasBounds, paint);
        }
        canvas.drawRect(bounds, paint);
        if (listener != null) {
            listener.onSvgElementDrawn(id, bounds, canvas, paint);
        }
    }

    private static int number(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        return value == null ? 0 : Math.round(Float.parseFloat(value.replace("px", "")));
    }
}
