package com.seltario.ole.sheet;

/**
 * How OleObjectBuilder builds an object: in mode 0 an icon can be drawn, with the shape type template.
 */
public class BuilderFlags {

	public static int mode = 0;
}
