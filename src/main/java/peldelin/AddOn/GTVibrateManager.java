package peldelin.AddOn;

import android.os.Vibrator;

//holds the device's vibrator for the game
public class GTVibrateManager{
	Vibrator vibrator = null;
	
	public GTVibrateManager(Vibrator vibrator){
		this.vibrator = vibrator;
	}
}
