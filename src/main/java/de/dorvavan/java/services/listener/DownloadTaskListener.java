/*
 * Callbacks for a download task: start, finish, error and progress each arrive with their own
 * event type, so implementers can handle each phase separately.
 */
package de.dorvavan.java.services.listener;

import de.dorvavan.java.services.event.DownloadErrorEvent;
import de.dorvavan.java.services.event.DownloadEvent;
import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.event.StartDownloadEvent;

public interface DownloadTaskListener {

	public void onStartDownload(StartDownloadEvent evt);
	
	public void onFinishedDownload(DownloadFinishedEvent evt);
	
	public void onError(DownloadErrorEvent evt);
	
	public void onTenKBDownloaded(DownloadEvent evt);
}
