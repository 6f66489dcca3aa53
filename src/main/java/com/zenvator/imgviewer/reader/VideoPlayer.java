/*
 * Plays a book video named by the video_path extra, using the YouTube player when the path
 * contains "youtube.com" and otherwise a VideoView with media controls. When should_decrypt is
 * set, an AES cipher keyed from the book password is given to a LocalSingleHttpServer, and the
 * path is replaced by the URL the server returns for it; onDestroy stops that server. For YouTube,
 * onInitializationSuccess takes the v query parameter from the path and cues that video.
 */
package com.zenvator.imgviewer.reader;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.zenvator.imgviewer.R;
import com.zenvator.imgviewer.unit.Book;

import fr.maxcom.http.LocalSingleHttpServer;
import fr.maxcom.libmedia.Licensing;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class VideoPlayer extends YouTubeBaseActivity implements
		YouTubePlayer.OnInitializedListener {
	
	static final String classTag = "VideoPlayer";
	int width;
	int height;
	VideoView mVideoView;
	TextView loadingText;
	YouTubePlayerView mYoutubePlayer;
	String videoPath;
	LocalSingleHttpServer localHttpServer;
	/**
	 * Key handed to YouTubePlayerView.initialize whenever a YouTube path is opened.
	 */
	public static String googleAPIKey = "";
	
	/**
	 * Fixed salt for getKey's PBKDF2 derivation; data must be encrypted with the same salt,
	 * iteration count and key size for the derived keys to match.
	 */
	private static final String mySALT = "24READER SALT";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("ImageViewer", classTag + ": onCreate");
		super.onCreate(savedInstanceState);
		Bundle content = getIntent().getExtras();
		
		videoPath=content.getString("video_path");
		
		setContentView(R.layout.imgviewer_video_player);
		
		LinearLayout playerDisplay = (LinearLayout)findViewById(R.id.player_display);
		loadingText = (TextView)findViewById(R.id.loading_text);
		
		mVideoView = (VideoView)findViewById(R.id.video_view);
		mYoutubePlayer = (YouTubePlayerView)findViewById(R.id.youtube_videoview);
		
		Licensing.allow(this);
		
		try {
			// A failure in key derivation, cipher setup or server start falls to the catch below
			// and is only logged, so the loading text stays on screen.
			if(content.getBoolean("should_decrypt")) {
				//Get and check the key
				SecretKey key = getKey(Book.getInstance().getPassword(this));
				Cipher cipher = Cipher.getInstance("AES");
				cipher.init(Cipher.DECRYPT_MODE,key);
				
				//Start the local server, and give it the cipher algorithm
				localHttpServer = new LocalSingleHttpServer();
				localHttpServer.setCipher(cipher);
				localHttpServer.start();
				
				//Get the URL of the decrypted content
				videoPath = localHttpServer.getURL(videoPath);
			}
			
			
			// The check runs after any replacement, so for decrypted videos it sees the local
			// server URL rather than the original path; the match ignores case.
			if(videoPath.toLowerCase().contains("youtube.com")) {
				mYoutubePlayer.initialize(googleAPIKey, this);
				mYoutubePlayer.setVisibility(View.VISIBLE);
				mVideoView.setVisibility(View.GONE);
			} else {
				MediaController mediaController= new MediaController(this);
		        mVideoView.setMediaController(mediaController);
		        mVideoView.setVideoURI(Uri.parse(videoPath));
				mVideoView.start();
				// Hides the loading text once the VideoView reports the media is prepared.
				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						loadingText.setVisibility(View.INVISIBLE);
					}
				});
				mYoutubePlayer.setVisibility(View.GONE);
				mVideoView.setVisibility(View.VISIBLE);
			}
		} catch(Exception e) {
			Log.e("ImageViewer", classTag + " : " + e.getMessage(), e);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A server exists only when should_decrypt was set; clearing the field keeps it from being
		// stopped twice.
		if (localHttpServer != null) {
			localHttpServer.stop();
			localHttpServer = null;
		}
	}
	
	// Derives the AES key from the book password
	public static SecretKey getKey(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		// 1024 rounds of PBKDF2 with HMAC-SHA1 produce 128 bits, a 16-byte AES-128 key; the salt
		// bytes use the platform default charset.
		KeySpec spec = new PBEKeySpec(password.toCharArray(), mySALT.getBytes(), 1024, 128);
		SecretKey tmp = factory.generateSecret(spec);
		// Re-wraps the raw derived bytes as an "AES" key so Cipher.init accepts it for AES.
		SecretKey key = new SecretKeySpec(tmp.getEncoded(),"AES");
		return key;
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider arg0, YouTubeInitializationResult arg1) {
		
	}

	//Youtube player init
	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider arg0, YouTubePlayer player,
			boolean wasRestored) {
		// Parses the query part of videoPath; the parameter name is matched ignoring case and the
		// last "v" wins, e.g. a query of v=abc&t=10 yields abc. If none is found, videoID keeps
		// its initial value.
		List<NameValuePair> params;
		String videoID="";
		try {
			params = URLEncodedUtils.parse(new URI(videoPath), "UTF-8");
			for(NameValuePair param : params) {
			    String name = param.getName().toLowerCase();
			    if(name.equals("v")) videoID= param.getValue();
			}
		} catch (URISyntaxException e) {
			Log.e("ImageViewer", classTag + ": " + e.getMessage(), e);
		}
		
		// cueVideo loads the video without playing it; when the player was restored it keeps its
		// earlier state, so cueing is skipped.
		if (!wasRestored) {
			player.cueVideo(videoID);
		}
	}
}
