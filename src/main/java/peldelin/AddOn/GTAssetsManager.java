package peldelin.AddOn;

import android.content.res.AssetManager;

import java.io.File;

//the game's files: the APK's assets and the folder that downloaded resources go to
public class GTAssetsManager{
	static AssetManager assetManager = null;
	static String sDownLoadPath = null;
	
	void init(){
		assetManager = GTActivity.context.getAssets();
	}
	
	void initDownLoadEnvironment(){
		File downLoadDir = new File(GTActivity.context.getFilesDir(), "download");
		if(!downLoadDir.exists()){
			downLoadDir.mkdirs();
		}
		sDownLoadPath = downLoadDir.getAbsolutePath();
	}
}
