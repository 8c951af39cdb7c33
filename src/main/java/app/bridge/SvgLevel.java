/*
 * Parses an SVG document, as Inkscape writes it, into rectangles, circles and polygon paths. The y
 * axis is flipped so that y grows upward from the bottom of the page. Each shape's own transform
 * is applied first and then its group's, both through SvgTransform. Only shapes whose direct
 * parent is a <g> are read. Any parse or number error prints a stack trace and stops reading,
 * leaving the lists with whatever was already added.
 */
package app.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import core.ObjectList;

public final class SvgLevel {
	public final ObjectList<SvgRect> rects;
	public final ObjectList<SvgCircle> circles;
	public final ObjectList<SvgPath> paths;
	public float width, height;

	public SvgLevel(FileHandle assetFile) {
		rects = new ObjectList<SvgRect>();
		circles = new ObjectList<SvgCircle>();
		paths = new ObjectList<SvgPath>();

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			//never resolve external entities
			dBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			// The stream is closed in finally, so it is released even when parsing throws.
			InputStream svgFilename = assetFile.read();
			Document doc;
			try {
				doc = dBuilder.parse(svgFilename);
			} finally {
				svgFilename.close();
			}
			doc.getDocumentElement().normalize();

			final Element svg = doc.getDocumentElement();
			// A root other than <svg>, in any case, returns early with width and height at 0 and
			// all lists empty.
			if (svg.getNodeName().compareToIgnoreCase("svg") != 0)
				return;
			// Width and height must be plain numbers; a unit suffix such as "px" makes parseFloat
			// throw and ends loading.
			width = Float.parseFloat(svg.getAttribute("width"));
			height = Float.parseFloat(svg.getAttribute("height"));

			//process all <g>
			NodeList gNodes = doc.getElementsByTagName("g");
			// For each group, the whole document's rect, path and circle lists are scanned again
			// and filtered by parent, so each group, nested ones included, picks up only its
			// direct children.
			for (int temp = 0; temp < gNodes.getLength(); temp++) {
				Element g = (Element) gNodes.item(temp);
				SvgTransform gMatrix = new SvgTransform(g.getAttribute("transform"));

				//process all <rect>
				NodeList rectNodes = doc.getElementsByTagName("rect");
				for (int temp2 = 0; temp2 < rectNodes.getLength(); temp2++) {
					Node rectNode = rectNodes.item(temp2);
					if (rectNode.getNodeType() == Node.ELEMENT_NODE && rectNode.getParentNode() == g) {
						Element rect = (Element) rectNode;
						SvgTransform rectMatrix = new SvgTransform(rect.getAttribute("transform"));

						//read <rect> params
						Vector2 pos = new Vector2(Float.parseFloat(rect.getAttribute("x")), Float.parseFloat(rect.getAttribute("y")));
						float w = Float.parseFloat(rect.getAttribute("width")), h = Float.parseFloat(rect.getAttribute("height"));
						// SVG x and y give the top-left corner, and adding half the size moves it
						// to the centre. For example, a rect at x=10, y=20 sized 40 by 60 is
						// centred at (30, 50) before any transforms.
						pos.x += w/2.0f;
						pos.y += h/2.0f;
						// The rect's own matrix yields its rotation in radians, which is negated
						// when stored because flipping y reverses the direction of rotation.
						float angle = rectMatrix.applyTransform(pos, false);
						gMatrix.applyTransform(pos, false);
						//y = height - y
						pos.y = (pos.y - height) * -1.0f;

						rects.add(new SvgRect(pos.x, pos.y, w, h, angle * -1.0f, rect.getAttribute("inkscape:label")));
					}
				}

				//process all <path>: arcs become circles, "M" paths become polygons
				NodeList pathNodes = doc.getElementsByTagName("path");
				for (int temp2 = 0; temp2 < pathNodes.getLength(); temp2++) {
					Node pathNode = pathNodes.item(temp2);
					if (pathNode.getNodeType() == Node.ELEMENT_NODE && pathNode.getParentNode() == g) {
						Element path = (Element) pathNode;
						SvgTransform pathMatrix = new SvgTransform(path.getAttribute("transform"));
						String[] pathParts = path.getAttribute("d").split(" ");

						// The d string is split on spaces, and a third token of A or C marks an
						// Inkscape circle. Its geometry then comes from the sodipodi attributes,
						// not from d.
						if ((pathParts.length >= 4) && ((pathParts[2].compareToIgnoreCase("A") == 0) || (pathParts[2].compareToIgnoreCase("C") == 0))) {
							//<path> is a circle
							//read <circle> params
							Vector2 center = new Vector2(Float.parseFloat(path.getAttribute("sodipodi:cx")), Float.parseFloat(path.getAttribute("sodipodi:cy")));
							Vector2 radius = new Vector2(Float.parseFloat(path.getAttribute("sodipodi:rx")), Float.parseFloat(path.getAttribute("sodipodi:ry")));
							pathMatrix.applyTransform(center, false);
							gMatrix.applyTransform(center, false);
							//y = height - y
							center.y = (center.y - height) * -1.0f;
							// With toggle set, the radius is only scaled by the shape's own
							// matrix; the group transform is not applied to it, and only rx is
							// kept.
							pathMatrix.applyTransform(radius, true);

							circles.add(new SvgCircle(center.x, center.y, radius.x, path.getAttribute("inkscape:label")));
						} else if ((pathParts.length > 1) && (pathParts[0].compareToIgnoreCase("M") == 0)) {
							//<path> is poly
							SvgPath newPath = new SvgPath(path.getAttribute("inkscape:label"));
							for (int pathPart = 1; pathPart < pathParts.length; pathPart++) {
								// A z token anywhere marks the path closed; tokens that are not an
								// x,y pair, such as command letters, are skipped.
								if (pathParts[pathPart].compareToIgnoreCase("z") == 0)
									newPath.closed = true;
								else {
									//format x,y point
									String[] coord = pathParts[pathPart].split(",");
									if (coord.length == 2) {
										// Unlike rects and circles, height is subtracted before
										// the transforms and y is negated afterwards. For example,
										// with height 100 and no transforms, the point 10,30
										// becomes (10, 70).
										Vector2 point = new Vector2(Float.parseFloat(coord[0]), Float.parseFloat(coord[1]) - height);
										pathMatrix.applyTransform(point, false);
										gMatrix.applyTransform(point, false);
										//y = -y
										point.y *= -1.0f;

										newPath.points.add(point);
									}
								}
							}
							// A path is added even if no coordinate pair was read, leaving it with
							// no points.
							paths.add(newPath);
						}
					}
				}

				//process all <circle>
				NodeList circleNodes = doc.getElementsByTagName("circle");
				for (int temp2 = 0; temp2 < circleNodes.getLength(); temp2++) {
					Node circleNode = circleNodes.item(temp2);
					if (circleNode.getNodeType() == Node.ELEMENT_NODE && circleNode.getParentNode() == g) {
						Element circle = (Element) circleNode;

						//read <circle> params
						Vector2 pos = new Vector2(Float.parseFloat(circle.getAttribute("cx")), Float.parseFloat(circle.getAttribute("cy")));
						float radius = Float.parseFloat(circle.getAttribute("r")), radius2 = Float.parseFloat(circle.getAttribute("r"));
						// Only the group transform is applied to a <circle>; its own transform
						// attribute is not read.
						gMatrix.applyTransform(pos, false);
						//y = height - y
						pos.y = (pos.y - height) * -1.0f;

						circles.add(new SvgCircle(pos.x, pos.y, radius, circle.getAttribute("inkscape:label")));
					}
				}
			}
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
