package app.bridge;

import graphics.Camera2D;
import graphics.Texture;
import sprites.TextureRegion;
import core.App;

public final class SplashScreen {
	public final Camera2D renderer;
	public final float delay, scale;
	public final TextureRegion splashImage, splashImageFree;

	public SplashScreen(Camera2D cameraView, float delay, float scale) {
		this.scale = scale;
		this.renderer = cameraView;
		this.delay = delay;
		//load textures
		Texture texture = new Texture(App.files.internal("data/splash/splash.jpg"), 0);
		splashImage = new TextureRegion(texture);
		texture.prepare();
		texture = new Texture(App.files.internal("data/splash/splash_free.png"), 0);
		splashImageFree = new TextureRegion(texture);
		texture.prepare();
	}
}
