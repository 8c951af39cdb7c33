/*
 * Parses an SVG transform attribute into space-separated commands and applies them to a point in
 * place, last command first. translate and scale need exactly two comma-separated values and
 * matrix needs six; other commands or value counts are ignored. Results within 0.001 of a whole
 * number are snapped to it, and the angle of a rotation matrix, if one is found, is returned.
 */
package app.bridge;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public final class SvgTransform {
	public final String transform;

	public SvgTransform(String value) {
		//collapse double spaces
		while (value.indexOf("  ") >= 0) {
			// Collapsing runs of spaces keeps split(" ") from producing empty tokens; for example,
			// "translate(1,2)  scale(2,2)" becomes two commands.
			value = value.replace("  ", " ");
		}
		this.transform = value;
	}

	//transform a point using the provided transform
	//returns the angle of a rotation matrix, if one is found
	public float applyTransform(Vector2 point, boolean toggle)
	{
		float rangle=0;
		if (transform.length() > 0)
		{
			String[] commands = transform.split(" ");

			// Walking backwards applies the rightmost command first. For "translate(5,0)
			// scale(2,2)", the point (1,1) becomes (2,2) and then (7,2).
			for (int c=commands.length-1; c >= 0; c--)
			{
				//"translate(x,y)"
				int cindex = commands[c].indexOf("translate(");
				if ((cindex >= 0) && (commands[c].indexOf(")", commands[c].indexOf("translate(")) > 0))
				{
					// Adding 10 skips past "translate(" so that only the text inside the
					// parentheses is kept.
					commands[c] = commands[c].substring(commands[c].indexOf("translate(") + 10, commands[c].indexOf(")", commands[c].indexOf("translate(")));
					String[] params = commands[c].split(",");
					if (params.length == 2)
					{
						float x = Float.parseFloat(params[0]), y = Float.parseFloat(params[1]);
						point.x += x;
						point.y += y;
					}
				}
				else
				{
					//"scale(x,y)"
					cindex = commands[c].indexOf("scale(");
					if ((cindex >= 0) && (commands[c].indexOf(")", commands[c].indexOf("scale(")) > 0))
					{
						commands[c] = commands[c].substring(commands[c].indexOf("scale(") + 6, commands[c].indexOf(")", commands[c].indexOf("scale(")));
						String[] params = commands[c].split(",");
						if ((params.length == 2))
						{
							float sx = Float.parseFloat(params[0]), sy = Float.parseFloat(params[1]);
							point.x *= sx;
							point.y *= sy;
						}
					}
					else
					{
						//"matrix(x1,x2,x3,y1,y2,y3)"
						cindex = commands[c].indexOf("matrix(");
						if ((cindex >= 0) && (commands[c].indexOf(")", commands[c].indexOf("matrix(")) > 0))
						{
							commands[c] = commands[c].substring(commands[c].indexOf("matrix(") + 7, commands[c].indexOf(")", commands[c].indexOf("matrix(")));
							String[] params = commands[c].split(",");
							if (params.length == 6)
							{
								// With toggle set, only the diagonal entries scale the point, and
								// the translation and skew are dropped.
								if (toggle) {
									//scale only
									final float mx = Float.parseFloat(params[0]), my = Float.parseFloat(params[3]);
									point.x *= mx;
									point.y *= my;
								}
								else
								{
									//matrix transform point
									final float mxx = Float.parseFloat(params[0]), mxy = Float.parseFloat(params[2]), mxz = Float.parseFloat(params[4]);
									final float myx = Float.parseFloat(params[1]), myy = Float.parseFloat(params[3]), myz = Float.parseFloat(params[5]);

									final float x0 = point.x, y0 = point.y;
									// matrix(a,b,c,d,e,f) maps x to a*x + c*y + e and y to b*x +
									// d*y + f.
									point.x = x0 * mxx + y0 * mxy + mxz * 1.0f;
									point.y = x0 * myx + y0 * myy + myz * 1.0f;

									//if doing a rotation matrix...
									if ((mxx == myy) && (myx == -1.0f * mxy)) {
										rangle = MathUtils.atan2(myx, mxx);
									}
								}
							}
						}
					}
				}
			}
		}

		//snap near-integer coordinates to integers
		if (Math.abs(Math.round(point.x) - point.x) < 0.001f)
			point.x = Math.round(point.x);
		if (Math.abs(Math.round(point.y) - point.y) < 0.001f)
			point.y = Math.round(point.y);

		// The result is 0 when no qualifying matrix is present. If there are several, the leftmost
		// one's angle is kept, because it is processed last.
		return rangle;
	}
}
