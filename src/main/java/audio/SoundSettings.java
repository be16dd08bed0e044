package audio;

import yo.lib.mp.model.options.SoundOptions;

/** Whether the landscapes play sound: they do while the sound volume option is above zero. */
public class SoundSettings {
    public boolean isEnabled() {
        // A volume of exactly 0 means off; any positive volume means on.
        return SoundOptions.INSTANCE.getVolume() > 0f;
    }
}
