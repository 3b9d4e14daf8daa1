/*
 * Opens the store page named by a string resource and picks the link form by build type: an
 * app-code link, a custom store URL with referrers, or a market link with a web fallback.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.content.Context;
import android.widget.Toast;

public class Market289000
{
	public void runIntent(Context context)
	{
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market289000_sublink);

		String link = "market://" + sublink;
		if (LinkUtils.isAmazonBuild())
		{
			String marketCode = LinkUtils.getAmazonAppCode(sublink);
			// An empty app code shows a toast instead of opening any link.
			if (marketCode.length() > 0)
			{
				link = "amzn://apps/" + marketCode;
				LinkUtils.openMarketLink(context, link, "http://www.amazon.com/gp/mas/dl/" + marketCode);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if (LinkUtils.isCustomStoreBuild())
		{
			String urlWithReferrers = LinkUtils.getCustomStoreUrl(context, sublink);
			if (urlWithReferrers != null && !urlWithReferrers.equals(""))
			{
				LinkUtils.openMarketLink(context, urlWithReferrers, urlWithReferrers);
			}
		}
		else
		{
			String webLink;
			if(sublink.startsWith("details?") || sublink.startsWith("developer?"))
			{
				webLink = "http://play.google.com/store/apps/" + sublink;
			}
			else if (sublink.startsWith("dev?"))
			{
				webLink = "https://play.google.com/store/apps/" + sublink;
			}
			else
			{
				webLink = "http://play.google.com/store/" + sublink;
			}
			LinkUtils.openMarketLink(context, link, webLink);
		}
	}

}
