// Stand-in for html-textview's HtmlHttpImageGetter (org.sufficientlysecure.htmltextview): loads a TextView's HTML images over HTTP.
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each img tag gets an empty placeholder at once; the picture is downloaded in the background,
 * scaled down to the view's width if wider, and the text is laid out again to make room for it.
 */
public class HtmlHttpImageGetter implements Html.ImageGetter {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final TextView view;

    public HtmlHttpImageGetter(TextView view) {
        this.view = view;
    }

    @Override
    public Drawable getDrawable(final String source) {
        final Placeholder placeholder = new Placeholder();
        placeholder.setBounds(0, 0, 0, 0);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(source);
                if (bitmap == null) return;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        show(placeholder, bitmap);
                    }
                });
            }
        });
        return placeholder;
    }

    private static Bitmap download(String source) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null; // bad address or no network: the image stays empty
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void show(Placeholder placeholder, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        int room = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (room > 0 && width > room) {
            height = height * room / width;
            width = room;
        }
        drawable.setBounds(0, 0, width, height);
        placeholder.image = drawable;
        placeholder.setBounds(0, 0, width, height);
        view.setText(view.getText()); // lay out again with the image's size
    }

    /** Draws the downloaded image once it is there. */
    private static final class Placeholder extends Drawable {
        Drawable image;

        @Override
        public void draw(Canvas canvas) {
            if (image != null) image.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {
            if (image != null) image.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (image != null) image.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
