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
	public void onMessage(final String message, final int code)
    {
        // Only codes -3 and -1 store the message; any other code leaves errorMessage as it
        // was.
        if ((code == Downloader.REFUSED) || (code == Downloader.FAILED))
        {
        	activity.errorMessage = message;
        }
    }

    @Override
    public void onDownloadFinished(final DownloadResult result)
    {
    	Audioplayer.onTrackDownloaded(activity, item, result);
    }
}
