package u;

/** The target GearChecker's default kind hands its tick to. */
public interface f_2 {
    void onTypefaceRequestFailed(int tick);
}
