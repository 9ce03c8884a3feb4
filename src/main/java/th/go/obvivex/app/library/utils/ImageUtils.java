/*
 * Turns an HTML string into styled text whose images are loaded by GlideImageGetter into the given
 * TextView. It can then make each image clickable. Call getSpannableHtmlWithImageGetter first,
 * then pass its result to setClickListenerOnHtmlImageGetter with a callback that receives the
 * tapped image's source.
 */
package th.go.obvivex.app.library.utils;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import th.go.obvivex.app.library.module.GlideImageGetter;

public class ImageUtils
{
	public interface Callback
	{
		void onImageClick(String url);
	}

	private final TextView mTextView;
	private final Context mContext;


	public ImageUtils(Context context, TextView textView)
	{
		mContext = context;
		mTextView = textView;
	}

	public Spannable getSpannableHtmlWithImageGetter(String htmlString)
	{

		// Converts line breaks to HTML breaks before parsing. The pair "\r\n\r\n" becomes a single
		// "<br />" and each lone "\n" also becomes one, so "a\nb" turns into "a<br />b".
		htmlString = htmlString.replaceAll("(\r\n\r\n|\n)", "<br />");

		final GlideImageGetter mImageGetter = new GlideImageGetter(mContext, mTextView);

		Spannable html;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The result of fromHtml is cast to Spannable so the click method can add spans to it
			// later.
			html = (Spannable) Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY, mImageGetter, null);

		} else {
			html = (Spannable) Html.fromHtml(htmlString, mImageGetter, null);
		}

		return html;
	}

	public void setClickListenerOnHtmlImageGetter(@Nullable Spannable html, @NotNull final Callback callback)
	{

		int end = html.length();

		for (final ImageSpan span : html.getSpans(0, end, ImageSpan.class))
		{
			int flags = html.getSpanFlags(span);
			int start = html.getSpanStart(span);
			int e = html.getSpanEnd(span);

			// Each image's range receives a URLSpan with the same start, end and flags. Its
			// onClick sends the image source to the callback instead of opening it, and taps reach
			// it only if the TextView has a movement method such as LinkMovementMethod.
			URLSpan clickable = new URLSpan(span.getSource())
			{
				@Override
				public void onClick(View view)
				{
					callback.onImageClick(span.getSource());
				}
			};

			html.setSpan(clickable, start, e, flags);
		}
	}
}
