/*
 * Sends HTTP GETs on a fixed pool of daemon threads and reports connect, progress, completion and
 * errors to listeners on the main thread. Each request is keyed by an int hash that indexes arrays
 * of 100, so a hash must be 0 to 99. get stores the URL and resets its retry count; reGet counts a
 * retry and re-sends. send turns a relative URL into a full one using the url header chosen by
 * that count. auGetCount and the header host list are static, so every instance shares them.
 */
package peldelin.AddOn.xhttpsdk.com;

import android.os.Handler;
import android.os.Looper;

import peldelin.AddOn.GTNetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

//asynchronous HTTP GET: requests run on a background pool, the listeners hear on the main thread
public class xhttpAsync{
	static final String HOST_SETTING = "gt.update.host";
	static final String DEFAULT_HOST = "hosts.update-host.example";
	static final int TYPE_GET = 0;
	//host of the header list (setting "gt.update.host" replaces the default)
	public static String[] ascGetHeaderOfHeader = {DEFAULT_HOST};
	//retries of the request of each hash
	public static int[] auGetCount = new int[100];
	
	public interface OnConnectListener{
		void onConnect(xhttpAsync manager, int hash, int type);
	}
	public interface OnCompleteListener{
		void onComplete(xhttpAsync manager, Object result, int hash, int type);
	}
	public interface OnDownloadListener{
		void onDownload(xhttpAsync manager, int hash, int percent);
	}
	public interface OnErrorListener{
		void onError(xhttpAsync manager, Exception e, int hash, int type);
	}
	
	private final ExecutorService executor;
	private final int uTimeOut;
	/**
	 * All listener calls are posted through this main-looper handler, so listeners run on the UI
	 * thread and read the listener fields at that moment.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final String[] ascUrl = new String[100];
	private OnConnectListener onConnectListener = null;
	private OnCompleteListener onCompleteListener = null;
	private OnDownloadListener onDownloadListener = null;
	private OnErrorListener onErrorListener = null;
	
	public xhttpAsync(int uThreadNum, int uTimeOut){
		this.uTimeOut = uTimeOut;
		// Daemon threads do not keep the process alive, and the pool size caps how many requests
		// run at once.
		executor = Executors.newFixedThreadPool(uThreadNum, new ThreadFactory(){
			@Override
			public Thread newThread(Runnable r){
				Thread thread = new Thread(r, "xhttpAsync");
				thread.setDaemon(true);
				return thread;
			}
		});
		// Each new instance rewrites the shared header host from the system setting.
		ascGetHeaderOfHeader[0] = System.getProperty(HOST_SETTING, DEFAULT_HOST);
	}
	
	public void setOnConnectListener(OnConnectListener listener){
		onConnectListener = listener;
	}
	public void setOnCompleteListener(OnCompleteListener listener){
		onCompleteListener = listener;
	}
	public void setOnDownloadListener(OnDownloadListener listener){
		onDownloadListener = listener;
	}
	public void setOnErrorListener(OnErrorListener listener){
		onErrorListener = listener;
	}
	
	//GET scUrl (a new request: no retries yet); a relative url goes to http://<url header>/<url>
	public void get(int hash, String scUrl){
		ascUrl[hash] = scUrl;
		auGetCount[hash] = 0;
		send(hash);
	}
	
	//counts one retry of hash; re-sends it with the next url header while within the caller's
	//limit (3 for the header list 99, else one per url header); returns the count
	public int reGet(int hash){
		// Example with s_uUrlHeaderNum 3 and hash 5: retries 1, 2 and 3 are sent with headers 1, 2
		// and 0; the fourth returns 4 without sending, so the caller sees that the limit has
		// passed.
		int uCount = ++auGetCount[hash];
		int uMaxCount = (hash == 99) ? 3 : GTNetManager.s_uUrlHeaderNum;
		if(uCount <= uMaxCount){
			send(hash);
		}
		return uCount;
	}
	
	private void send(final int hash){
		String scUrl = ascUrl[hash];
		if(scUrl != null && !scUrl.startsWith("http://") && !scUrl.startsWith("https://")){
			// The retry count picks the header round-robin; Math.max keeps a header count of 0
			// from causing a division by zero, falling back to header 0.
			int uHeader = auGetCount[hash] % Math.max(1, GTNetManager.s_uUrlHeaderNum);
			scUrl = "http://" + GTNetManager.ascUrlHeader[uHeader] + "/" + scUrl;
		}
		final String scFullUrl = scUrl;
		executor.execute(new Runnable(){
			@Override
			public void run(){
				request(hash, scFullUrl);
			}
		});
	}
	
	private void request(final int hash, String scUrl){
		HttpURLConnection connection = null;
		try{
			connection = (HttpURLConnection)new URL(scUrl).openConnection();
			connection.setConnectTimeout(uTimeOut);
			connection.setReadTimeout(uTimeOut);
			int uCode = connection.getResponseCode();
			// onConnect is posted as soon as any status code arrives, before the 200 check.
			handler.post(new Runnable(){
				public void run(){
					if(onConnectListener != null) onConnectListener.onConnect(xhttpAsync.this, hash, TYPE_GET);
				}
			});
			if(uCode != HttpURLConnection.HTTP_OK){
				// A status other than 200 is thrown so that it reaches onError like any network
				// failure.
				throw new IOException("HTTP " + uCode + " for " + scUrl);
			}
			int uLength = connection.getContentLength();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			for(int n; (n = in.read(buffer)) != -1;){
				out.write(buffer, 0, n);
				// Progress is reported only when the server sent a length: 2048 of 8192 bytes
				// gives 25.
				if(uLength > 0){
					final int uPercent = out.size() * 100 / uLength;
					handler.post(new Runnable(){
						public void run(){
							if(onDownloadListener != null) onDownloadListener.onDownload(xhttpAsync.this, hash, uPercent);
						}
					});
				}
			}
			in.close();
			// The whole body is buffered in memory and decoded as UTF-8 before onComplete.
			final String scResult = out.toString("UTF-8");
			handler.post(new Runnable(){
				public void run(){
					if(onCompleteListener != null) onCompleteListener.onComplete(xhttpAsync.this, scResult, hash, TYPE_GET);
				}
			});
		}catch(final Exception e){
			handler.post(new Runnable(){
				public void run(){
					if(onErrorListener != null) onErrorListener.onError(xhttpAsync.this, e, hash, TYPE_GET);
				}
			});
		}finally{
			// Runs on success and on error, releasing the connection in both cases.
			if(connection != null) connection.disconnect();
		}
	}
}
