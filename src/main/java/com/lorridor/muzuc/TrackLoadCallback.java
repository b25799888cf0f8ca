package com.lorridor.muzuc;

/**
 * Download listener for one AudioItem. It records the message of two status codes and passes the
 * final result to the activity.
 */
final class TrackLoadCallback implements Downloader.DownloadListener
{
    final Audioplayer activity;
    
    final AudioItem item;

    TrackLoadCallback(final Audioplayer activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public void onMessage(final String fullpath, final int result)
    {
        // Only results -3 and -1 store the message; any other status leaves errorMessage as it
        // was.
        if ((result == Downloader.REFUSED) || (result == Downloader.FAILED))
        {
        	activity.errorMessage = fullpath;
        }
    }

    @Override
    public void onDownloadFinished(final DownloadResult result)
    {
    	Audioplayer.access$3300(activity, item, result);
    }
}
