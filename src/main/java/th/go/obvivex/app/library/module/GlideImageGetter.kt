package th.go.obvivex.app.library.module

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget

/**
 * Html.ImageGetter for ImageUtils: each <img> starts as an empty drawable, Glide loads the picture,
 * scales it to the TextView's width and the text is laid out again to show it.
 */
class GlideImageGetter(private val context: Context, private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        val holder = LevelListDrawable()
        Glide.with(context).load(source).asBitmap().into(object : SimpleTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, glideAnimation: GlideAnimation<in Bitmap>?) {
                val width = if (textView.width > 0) textView.width else resource.width
                val height = resource.height * width / resource.width
                holder.addLevel(1, 1, BitmapDrawable(context.resources, resource))
                holder.setBounds(0, 0, width, height)
                holder.level = 1
                textView.text = textView.text
            }
        })
        return holder
    }
}
