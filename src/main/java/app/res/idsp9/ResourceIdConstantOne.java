package app.res.idsp9;

/**
 * Holds a compile-time constant, so callers inline it and must be recompiled after any change.
 */
public final class ResourceIdConstantOne {
  // Android resource id
  public static final int resId = 2131886450;
}
