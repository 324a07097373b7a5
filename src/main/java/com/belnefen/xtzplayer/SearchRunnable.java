/*
 * Runs off the main thread to fetch remote tag suggestions. It gets a play token from the shared
 * client, loads tags matching the query, and passes their names to the activity's suggestion
 * display. A missing token or empty result shows nothing, and a load failure posts a no-network
 * notice through the activity's handler.
 */
package com.belnefen.xtzplayer;

import com.belnefen.api.ApiException;
import com.belnefen.api.MixClient;
import com.belnefen.api.model.Tag;
import com.belnefen.utils.LoadException;

import java.util.ArrayList;
import java.util.List;

final class SearchRunnable implements Runnable
{
	final MainSearchListener listener;
	private final String query;

	SearchRunnable(MainSearchListener listener,String q)
	{
		this.listener=listener;
		query=q;
	}

    @Override
	public final void run()
    {
		try
		{
			MixClient client=BelnefenApplication.getMixClient();
    		final String token=client.fetchPlayToken();
    		if(token!=null)
    		{
    			List<Tag> tags=client.loadTags(token,query);
           		if(tags!=null&&tags.size()>0)
    			{
        			List<String> results=new ArrayList<String>();
        			for(Tag result:tags)
        				results.add(result.getAttribute("name")==null?"":(String)result.getAttribute("name"));
        			listener.activity.showSuggestions(results.toArray(new String[results.size()]));
    				return;
    			}	
    		}
		}
		catch(ApiException exception)
	    {
			exception.printStackTrace();
	    }
		catch(LoadException exception)
		{
			listener.activity.handler.post(new NoNetworkRunnable(this));
		}
	}
}
