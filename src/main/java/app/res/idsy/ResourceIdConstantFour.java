package app.res.idsy;

/**
 * Callers copy this constant when compiled, so edits need those callers rebuilt.
 */
public final class ResourceIdConstantFour {
  // Android resource id
  public static final int resId = 2131100327;
}
