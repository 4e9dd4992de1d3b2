package my.talrorex.ushv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import my.talrorex.ushv.Utils.Helper;
import my.talrorex.ushv.entity.Song;
import my.talrorex.ushv.musicPlay.ReceiverFlag;
import my.talrorex.ushv.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Songs as files on the card, a 10 s stand-in for the device's player, the service as the app starts it. */
public abstract class PlayingTestBase extends AppTestBase {
    final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void playing() {
        ContextApplication.mClientParam = null;
        ContextApplication.mPlayState = 0;
        MinPlayActivityBase.isLoadPlayinfo = false;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** Pauses what plays, so the player's progress reports stop and reach no later test. */
    @After
    public void pause() throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ACTIVITY_ACTION").putExtra("ServiceReceiverFlag", ReceiverFlag.ServiceReceiverFlag.SRF_PAUSE));
        waitFor(() -> players.stream().noneMatch(MediaPlayer::isPlaying));
    }

    /** A 10 s song: an empty file music/title.mp3 on the card. */
    static Song song(String title, String artist, String album) throws IOException {
        File file = write("music/" + title + ".mp3", "");
        Song song = new Song();
        song.setTitle(title);
        song.setArtist(artist);
        song.setAlbum(album);
        song.setDuration(10000);
        song.setFilePath(file.getPath());
        return song;
    }

    static File write(String path, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    /** Taps the mini player's button with nothing playing; starts the service with the intent it sent. */
    static ServiceController<MusicService> tapPlay(MinPlayActivityBase screen) {
        screen.findViewById(R.id.mini_play_btn).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(MusicService.class, sent).create().startCommand(0, 1);
    }

    /** An album's cover where the app keeps covers. */
    static void coverFile(String album) throws IOException {
        new File(Helper.SDDOWNALBUMIMGPATH).mkdirs();
        FileOutputStream out = new FileOutputStream(Helper.SDDOWNALBUMIMGPATH + album + ".jpg");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The cover an ImageView shows over its background, null for none. */
    static Bitmap cover(ImageView image) {
        Drawable shown = image.getDrawable();
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
