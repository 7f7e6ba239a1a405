package R;

/** The target GearChecker's default kind hands its tick to. */
public interface TypefaceRequestCallback {
    void onTypefaceRequestFailed(int tick);
}
