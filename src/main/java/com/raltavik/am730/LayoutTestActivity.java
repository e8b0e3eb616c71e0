/*
 * Renders a fixed HTML snippet into the fragment_content layout as one TextView per child tag of
 * the cleaned body. Each anchor becomes a clickable span that opens its href with ACTION_VIEW.
 * HtmlCleaner wraps the snippet in a body, the XPath finds it, and every direct child tag becomes
 * a paragraph view.
 */
package com.raltavik.am730;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class LayoutTestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_content);
		
		try {
			// Any parse or layout failure is printed, and the container is left as inflated.
			onDataLoaded();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void onDataLoaded() throws Exception {
		ViewGroup viewgroupContainer = (ViewGroup) findViewById(R.id.viewgroupContainer);
		
		HtmlCleaner htmlclear = new HtmlCleaner();
		TagNode rootNode = htmlclear.clean("<p>pppppppppp<a href='mailto:someone@mail.example'>aaaa</a>pppppppppp</p>");
		Object[] bodies = rootNode.evaluateXPath("//body");
		
		TagNode[] bodyNodes = null;
		// If several body nodes were found, the children of the last one are used.
		for (Object object : bodies) {
			if (object instanceof TagNode) {
				TagNode bodyNode = (TagNode) object;
				bodyNodes = bodyNode.getChildTags();
			}
		}
		viewgroupContainer.removeAllViews();
		
		LayoutInflater inflater = getLayoutInflater();
		for (TagNode bodyChildNode : bodyNodes) {
			TextView paraTextView = (TextView) inflater.inflate(R.layout.item_content_paragraph, null);
			
			SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder();
			// Anchors become spans over exactly their appended text. Every other child is appended
			// as plain text, decoded through Html.fromHtml.
			for (Object object : bodyChildNode.getChildren()) {
				if (object instanceof TagNode && ((TagNode) object).getName().equals("a")) {
					TagNode innerANode = (TagNode) object;
					// The start offset is taken before appending, so the span covers just the link
					// text; EXCLUSIVE_EXCLUSIVE keeps later text from joining it.
					int tagAStart = mSpannableStringBuilder.length();
					MyURLSpan myURLSpan = new MyURLSpan(((TagNode) object).getAttributeByName("href"));
					mSpannableStringBuilder.append(Html.fromHtml(innerANode.getText().toString()).toString());
					mSpannableStringBuilder.setSpan(myURLSpan, tagAStart, mSpannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					mSpannableStringBuilder.append(Html.fromHtml(object.toString()).toString());
				}
			}
			paraTextView.setText(mSpannableStringBuilder);
			
			paraTextView.setFocusable(false);
			paraTextView.setClickable(false);
			paraTextView.setLongClickable(false);
			
			// LinkMovementMethod sends taps on the text to MyURLSpan.onClick.
			paraTextView.setMovementMethod(LinkMovementMethod.getInstance());
			
			viewgroupContainer.addView(paraTextView);
		}
	}
	
	public class MyURLSpan extends ClickableSpan {
		
		private final String mURL;
		
		public MyURLSpan(String url) {
			super();
			this.mURL = url;
		}
		
		@Override
		public void onClick(View widget) {
			// If no activity can handle the URL, startActivity throws; the exception is caught and
			// printed, so the tap does nothing.
			try {
				Uri uri = Uri.parse(mURL);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}
