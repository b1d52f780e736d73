/*
 * Copies a Drive file's download URL to a local file with a GET built from the Drive client's
 * request factory, so the request uses that client's transport and credentials.
 */
package com.peldalor.sync;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadManager {

	private String donwloadUrl;
	private File toFile;

	public DownloadManager(com.google.api.services.drive.model.File file, File toFile) {
		// The URL is read once here; later changes to the Drive file object do not affect it.
		this.donwloadUrl = file.getDownloadUrl();
		this.toFile = toFile;
	}

	/**
	 * Returns no result. A failure while writing deletes the partial file, a failed request is
	 * thrown to the caller, and the response is always disconnected.
	 */
	public void download(Drive service) throws IOException {
		HttpResponse response = null;

		try {
			response = service.getRequestFactory().buildGetRequest(new GenericUrl(donwloadUrl)).execute();
			InputStream in = response.getContent();
			FileOutputStream out = null;
			try {

				out = new FileOutputStream(toFile) {
					public void write(byte[] buffer, int offset, int count) throws IOException {
						super.write(buffer, offset, count);
					}
				};

				int bytesRead;
				byte[] buffer = new byte[1024];
				// Stops when read returns 0 or -1.
				while ((bytesRead = in.read(buffer)) > 0) {
					out.write(buffer, 0, bytesRead);
				}
				out.close();
			} catch (Exception e) {
				// On a write failure the stream is closed first, then the partial file is removed.
				if (out != null) {
					try {
						out.close();
					} catch (IOException closeError) {
					}
				}
				if (toFile.exists()) {
					toFile.delete();
				}
			}
		} catch (IOException e) {
			throw e;
		} finally {
			if (response != null) {
				try {
					response.disconnect();
				} catch (IOException e) {
				}
			}
		}
	}

}
