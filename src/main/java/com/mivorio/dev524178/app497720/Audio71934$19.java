package com.mivorio.dev524178.app497720;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev524178.app497720:
//            Audio71934

final class Audio71934$19
    implements Runnable
{

    Audio71934$19(Audio71934 audio71934)
    {
        audio = audio71934;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Removes dialog 3 first. Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio71934 audio;
}
