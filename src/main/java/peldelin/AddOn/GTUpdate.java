package peldelin.AddOn;

//the game's update state holder; the version check itself runs in GTNetManager
public class GTUpdate{
}
