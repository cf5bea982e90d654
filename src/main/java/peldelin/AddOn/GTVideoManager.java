package peldelin.AddOn;

import android.util.Log;

//the game's video player; nothing to prepare before a video is asked for
public class GTVideoManager{
	
	void init(){
		Log.i("trace", "GTVideoManager init");
	}
}
