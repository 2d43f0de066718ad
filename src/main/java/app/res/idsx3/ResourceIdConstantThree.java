package app.res.idsx3;

/**
 * A constant field, so any change reaches callers only after they are recompiled.
 */
public final class ResourceIdConstantThree {
  // Android resource id
  public static final int resId = 2131230895;
}
