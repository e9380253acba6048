package com.seltario.merge;

/**
 * Logger category of the merge's paragraph id handling (ParaIdAssigner).
 */
public class LoggingCategory {
}
