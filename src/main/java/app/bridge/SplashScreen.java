package app.bridge;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import core.App;

public final class SplashScreen {
	public final OrthographicCamera renderer;
	public final float delay, scale;
	public final TextureRegion splashImage, splashImageFree;

	public SplashScreen(OrthographicCamera cameraView, float delay, float scale) {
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
