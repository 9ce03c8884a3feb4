/*
 * Shows HTML in a TextView with every link replaced by a span that opens the URL through an app
 * chooser. setTextViewHTML parses the HTML and calls makeLinkClickable for each URLSpan found. It
 * then sets the LinkMovementMethod that lets the new spans receive taps.
 */
package th.go.obvivex.app.library.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

public class LinkUtils
{
	private final Context mContext;

	public LinkUtils(Context context)
	{
		mContext = context;
	}

	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
	{
		// Reads the span's start, end and flags before removing it, because they can no longer be
		// looked up once removeSpan runs.
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan()
		{
			public void onClick(View view)
			{
				String url = span.getURL();
				// Sends an ACTION_VIEW intent wrapped in a chooser, so the user picks which app
				// opens the link.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				mContext.startActivity(Intent.createChooser(intent, "Open with"));
			}

		};

		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	public void setTextViewHTML(TextView text, String html)
	{
		CharSequence sequence = Html.fromHtml(html);

		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		// Collects the links once, before the loop edits the builder, so the spans added in the
		// loop are not visited.
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);

		for (URLSpan span : urls)
		{
			makeLinkClickable(strBuilder, span);
		}

		text.setText(strBuilder);
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
