/*
 * Loads the two splash images from internal assets into texture regions, each with linear
 * filtering. It keeps them together with the camera, delay and scale passed in.
 */
package app.bridge;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.Gdx;

public final class SplashScreen {
	public final OrthographicCamera renderer;
	public final float delay, scale;
	public final TextureRegion splashImage, splashImageFree;

	public SplashScreen(OrthographicCamera cameraView, float delay, float scale) {
		this.scale = scale;
		this.renderer = cameraView;
		this.delay = delay;
		//load textures
		Texture texture = new Texture(Gdx.files.internal("data/splash/splash.jpg"));
		splashImage = new TextureRegion(texture);
		// The filter is set on the texture after the region wraps it; the region draws from that
		// same texture, so the filter still applies.
		texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		// The texture variable is reused, so the first texture stays reachable only through
		// splashImage.
		texture = new Texture(Gdx.files.internal("data/splash/splash_free.png"));
		splashImageFree = new TextureRegion(texture);
		texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
	}
}
