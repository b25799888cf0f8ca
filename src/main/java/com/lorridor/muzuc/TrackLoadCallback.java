package com.lorridor.muzuc;

/**
 * Download listener for one AudioItem. It records the path for two status codes and passes the
 * final result to the activity.
 */
final class TrackLoadCallback implements Download.DownloadListener
{
    final AudioplayerActivity activity;
    
    final AudioItem item;

    TrackLoadCallback(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
	public void onStatus(final String fullpath, final int result)
    {
        // Only results -3 and -1 store the path; any other status leaves downloadedFilePath as it
        // was.
        if ((result == -3) || (result == -1))
        {
        	activity.downloadedFilePath = fullpath;
        }
    }

    @Override
    public void onFinished(final DownloadResult result)
    {
    	AudioplayerActivity.access$3300(activity, item, result);
    }
}
