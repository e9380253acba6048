package com.seltario.merge.pptx;

/**
 * How the themes of the presentations merged after the first are treated.
 */
public enum ThemeTreatment {
	/** Layouts are matched by name, whatever their master's theme. */
	IGNORE,
	/** Each later presentation's themes get a name of their own; layouts are matched by theme and name. */
	RENAME
}
