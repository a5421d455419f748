// Stand-in for Twitter's tweet composer: the intent opens the web tweet page with the text and url.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {
	public static class Builder {
		private String text = "";
		private URL url;

		public Builder(Context context){
		}

		public Builder text(String text){
			this.text = text;
			return this;
		}

		public Builder url(URL url){
			this.url = url;
			return this;
		}

		/**
		 * Always opens the web page; the real composer prefers the installed Twitter app.
		 */
		public Intent createIntent(){
			Uri.Builder b = Uri.parse("https://twitter.com/intent/tweet").buildUpon().appendQueryParameter("text", text);
			if (url != null){
				b.appendQueryParameter("url", url.toString());
			}
			return new Intent(Intent.ACTION_VIEW, b.build());
		}
	}
}
