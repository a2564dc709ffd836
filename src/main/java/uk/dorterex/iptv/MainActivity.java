/*
 * Hosts a transparent full-screen web UI, loaded from bundled assets, on top of a TextureView that
 * a Media3 ExoPlayer renders video into, so the page's controls overlay the video. The page drives
 * playback through the Bridge exposed as AndroidNative, and each bridge call that touches the
 * player posts its work to the UI thread. The activity reports back by evaluating guarded
 * JavaScript hooks such as __exoEvent, __exoTime, __z4kFrozen and z4kToast, so a hook the page
 * lacks does nothing. A one-second main-looper tick pushes position and duration and counts
 * stalled ticks to flag a frozen stream. Fields such as vol, paused and the track indexes carry
 * state across player rebuilds triggered by setBuffer. An update path downloads an APK and opens
 * the system installer only after its package name and signature set match the installed app.
 */
package uk.dorterex.iptv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;

public class MainActivity extends Activity {
    private WebView web;
    private TextureView texture;
    private ExoPlayer player;
    private Handler timeHandler; private Runnable timeTick;
    /**
     * Holds the min and max passed to the last buildPlayer; setBuffer compares only these two, so
     * a call that changes just playMs or rebufMs does not rebuild the player.
     */
    private int curMin = -1, curMax = -1; // limiar de buffer atual (evita recriar o player a toa)
    /**
     * Written only by play (false), toggle (flipped) and onPause (true); player state changes
     * never update it.
     */
    private boolean paused = false;       // pausa nativa
    private float vol = 1.0f;             // volume 0..1
    /**
     * Indexes the list of audio groups rebuilt on each cycleAudio call, not all track groups;
     * because play resets it to 0, the first press on a new stream selects the second audio group.
     */
    private int audioIdx = 0;             // faixa de audio atual (dublagem/idioma)
    private int subIdx = 0;               // legenda atual
    private boolean subOn = false;        // legendas ativas?
    // Detector de congelamento on-device: posicao parada com playWhenReady -> avisamos a UI.
    private long lastPos = -1;
    /**
     * Counts consecutive playing ticks in which the position moved less than 10 ms.
     */
    private int frozenTicks = 0;
    /**
     * Set once in onCreate; it selects the WebView overview mode, decides whether buildPlayer caps
     * the start thresholds, and is reported to the page through the bridge.
     */
    private boolean isTv = false;         // Fire TV / Android TV (modo 10-foot)
    /**
     * Holds only the most recent update receiver, so onDestroy can unregister at most one.
     */
    private BroadcastReceiver updRcv;     // receiver do download da atualizacao (removido no onDestroy)

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake during playback, since video alone does not count as user
        // activity.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // FrameLayout draws later children above earlier ones, so the texture is added first to
        // stay beneath the web UI.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        texture = new TextureView(this);
        root.addView(texture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Detecta Fire TV / Android TV (10-foot). UI_MODE_TYPE_TELEVISION=4 cobre os dois.
        try { UiModeManager uim = (UiModeManager) getSystemService(UI_MODE_SERVICE); isTv = uim != null && uim.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION; } catch (Exception e){}
        web = new WebView(this);
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setMediaPlaybackRequiresUserGesture(false);
        st.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        st.setAllowFileAccess(true);
        st.setAllowContentAccess(true);
        // TV: viewport larga + pagina cabe na janela (overview). Celular: sem overview.
        st.setUseWideViewPort(true);
        st.setLoadWithOverviewMode(isTv);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to an external browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());
        // Fundo transparente: o video do TextureView aparece por tras da UI.
        web.setBackgroundColor(Color.TRANSPARENT);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Builds the player before the page loads, so bridge calls never find player null. The
        // defaults are a 12 s minimum buffer, a 60 s maximum, 1.2 s to start and 1.8 s after a
        // rebuffer; on phones buildPlayer lowers the last two to 700 and 1200.
        buildPlayer(12000, 60000, 1200, 1800); // bufferForPlaybackMs reduzido
        // The interface is added before loadUrl because injected objects become visible to a page
        // only on its next load.
        web.addJavascriptInterface(new Bridge(), "AndroidNative");
        web.loadUrl("file:///android_asset/www/index.html");

        timeHandler = new Handler(Looper.getMainLooper());
        timeTick = new Runnable(){ public void run(){
          try {
            if (player != null) {
              long dur = player.getDuration(); long pos = player.getCurrentPosition();
              // Skipped when the duration is unknown or not positive, as with live streams, so the
              // page then gets no time updates.
              if (dur > 0 && dur != C.TIME_UNSET) js("window.__exoTime&&__exoTime("+pos+","+dur+")");
              // === Deteccao de congelamento on-device (player nativo engasgou) ===
              boolean playing = player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
              if (playing) {
                // Trace: positions 5000, 5004, 5006, 5009 while playing give counts 0 (baseline),
                // 1, 2, 3; at 3 the page is told the stream froze and the count restarts, so a
                // lasting stall fires again every three further ticks.
                if (lastPos >= 0 && Math.abs(pos - lastPos) < 10) frozenTicks++; else frozenTicks = 0;
                lastPos = pos;
                if (frozenTicks >= 3) { frozenTicks = 0; js("window.__z4kFrozen&&__z4kFrozen()"); }
              } else { frozenTicks = 0; lastPos = pos; }
            }
          } catch(Exception e){}
          // Reschedules even after an exception; the loop ends only once onDestroy clears
          // timeHandler and removes the callback.
          if (timeHandler != null) timeHandler.postDelayed(this, 1000);
        }};
        timeHandler.postDelayed(timeTick, 1000);
    }

    // Monta um player com o limiar de buffer informado. Chamado no boot e pelo setBuffer.
    private void buildPlayer(int minMs, int maxMs, int playMs, int rebufMs) {
        // Example: buildPlayer(12000, 60000, 1200, 1800) on a phone runs with 700 and 1200; on a
        // TV the values pass through unchanged. Only the start thresholds are capped, never minMs
        // or maxMs.
        if (!isTv) { if (playMs > 700) playMs = 700; if (rebufMs > 1200) rebufMs = 1200; } // modo agressivo SO no celular (TV mantem o configurado)
        curMin = minMs; curMax = maxMs;
        // The old player and its listener are discarded before the replacement is built, so only
        // one player ever holds the texture.
        try { if (player != null) player.release(); } catch(Exception e){}
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minMs, maxMs, playMs, rebufMs)
                .setTargetBufferBytes(48*1024*1024)          // 48MB de lookahead
                .setPrioritizeTimeOverSizeThresholds(false)  // o limite de bytes prevalece, não estoura a memória
                .build();
        player = new ExoPlayer.Builder(this).setLoadControl(lc).build();
        player.setVideoTextureView(texture);
        player.setVolume(vol); // mantem o volume escolhido entre recriacoes do player (mudar buffer)
        // STATE_IDLE is not reported; only errors, buffering, ready and ended reach the page.
        player.addListener(new Player.Listener(){
          @Override public void onPlayerError(PlaybackException e){
            js("window.__exoEvent&&__exoEvent('error')");
          }
          @Override public void onPlaybackStateChanged(int st){
            if (st==Player.STATE_BUFFERING) js("window.__exoEvent&&__exoEvent('buffering')");
            else if (st==Player.STATE_READY) js("window.__exoEvent&&__exoEvent('ready')");
            else if (st==Player.STATE_ENDED) js("window.__exoEvent&&__exoEvent('ended')");
          }
        });
    }

    /**
     * Posts to the UI thread because evaluateJavascript must run on the WebView's thread, while
     * bridge methods arrive on a background thread. The script's result is ignored.
     */
    private void js(final String code){ runOnUiThread(new Runnable(){ public void run(){ try{web.evaluateJavascript(code,null);}catch(Exception e){} }}); }
    /**
     * Backslashes are escaped before quotes so the backslash added for a quote is not doubled;
     * "It's" becomes It\'s, safe inside a single-quoted JS string. Null becomes empty.
     */
    private String esc(String s){ return s==null?"":s.replace("\\","\\\\").replace("'","\\'"); }

    // ---- instala o APK baixado (abre o instalador do Android) ----
    private void installApk(File apk) {
        try {
            // So instala se o APK for deste app e assinado com o mesmo certificado
            if (!isOwnUpdate(apk)) { js("window.z4kToast&&z4kToast('Erro ao instalar')"); return; }
            // Usa fileprovider (content://)
            Uri uri = FileProvider.getUriForFile(MainActivity.this, getPackageName()+".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK launches it in
            // its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch(Exception e){ js("window.z4kToast&&z4kToast('Erro ao instalar')"); }
    }

    // Confere pacote e assinatura do APK baixado contra o app instalado.
    @SuppressWarnings("deprecation")
    private boolean isOwnUpdate(File apk) {
        try {
            android.content.pm.PackageManager pm = getPackageManager();
            // Reads the signatures of the downloaded archive without installing it.
            android.content.pm.PackageInfo a = pm.getPackageArchiveInfo(apk.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);
            if (a == null || !getPackageName().equals(a.packageName) || a.signatures == null || a.signatures.length == 0) return false;
            android.content.pm.PackageInfo me = pm.getPackageInfo(getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
            if (me.signatures == null || me.signatures.length == 0) return false;
            // Comparing as sets ignores order but requires the exact same signers; an archive with
            // an extra or a different certificate is rejected.
            java.util.Set<android.content.pm.Signature> mine = new java.util.HashSet<>(java.util.Arrays.asList(me.signatures));
            java.util.Set<android.content.pm.Signature> theirs = new java.util.HashSet<>(java.util.Arrays.asList(a.signatures));
            return mine.equals(theirs);
        } catch(Exception e){ return false; }
    }

    // O botão VOLTAR do aparelho é tratado AQUI e repassado pra camada JS,
    // que decide se consome o evento.
    @Override public boolean onKeyDown(int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The expression yields '1' when the page handled back and '0' otherwise, including
            // when z4kBack is absent.
            web.evaluateJavascript("(window.z4kBack && z4kBack())?'1':'0'", new ValueCallback<String>(){
                @Override public void onReceiveValue(String value){
                    // The callback receives a JSON-encoded string such as "1" with its quotes, so
                    // they are stripped before comparing.
                    String v = value==null ? "" : value.replace("\"","");
                    if (!v.equals("1")) finish(); // JS não consumiu -> fecha o app
                }
            });
            // Consumes the key at once so the default handler does not finish the activity before
            // the page answers.
            return true; // trata o evento (a decisão vem do JS)
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Setting paused to true means the page's next toggle resumes playback; onResume does not
     * restart the player.
     */
    @Override protected void onPause(){ super.onPause(); try{player.pause();paused=true;}catch(Exception e){} try{web.onPause();}catch(Exception e){} }
    @Override protected void onResume(){ super.onResume(); try{web.onResume();}catch(Exception e){} }
    /**
     * Each cleanup step has its own try so one failure does not skip the timer, player or receiver
     * cleanup.
     */
    @Override protected void onDestroy(){ super.onDestroy(); try{ if(timeHandler!=null){timeHandler.removeCallbacks(timeTick);timeHandler=null;} }catch(Exception e){} try{player.release();}catch(Exception e){} try{ if(updRcv!=null) unregisterReceiver(updRcv); }catch(Exception e){} }

    /**
     * JavascriptInterface methods run on a WebView background thread, so player calls are posted
     * to the UI thread, while toggle and setVol update their fields on the calling thread and
     * return at once.
     */
    class Bridge {
        @JavascriptInterface public void play(final String url, final String title){
            runOnUiThread(new Runnable(){ public void run(){
                try {
                    paused=false;
                    // Clears per-media state so track cycling and freeze detection start fresh for
                    // the new URL.
                    audioIdx=0; subIdx=0; subOn=false; // faixas resetam em cada midia nova
                    lastPos=-1; frozenTicks=0;        // detector de congelamento reseta por midia
                    player.setVolume(vol);             // aplica o volume escolhido no player
                    player.setMediaItem(MediaItem.fromUri(url));
                    player.prepare();
                    // Any failure, such as an unparsable URL, is reported to the page as an error
                    // event.
                    player.setPlayWhenReady(true);
                } catch(Exception e){ js("window.__exoEvent&&__exoEvent('error')"); }
            }});
        }
        // Ciclagem de audio/legenda: muda a faixa entre as disponiveis do stream.
        @JavascriptInterface public void cycleAudio(){
            runOnUiThread(new Runnable(){ public void run(){
                try {
                    java.util.List<Tracks.Group> gs = new java.util.ArrayList<>();
                    for (Tracks.Group g : player.getCurrentTracks().getGroups()) if (g.getType()==C.TRACK_TYPE_AUDIO) gs.add(g);
                    if (gs.size()<2) { js("window.z4kToast&&z4kToast('Só há uma faixa de áudio')"); return; }
                    // With three audio groups the index moves 0 to 1 to 2 and wraps to 0; the
                    // modulo also keeps a stale index in range if the group count changed.
                    audioIdx = (audioIdx+1) % gs.size();
                    Tracks.Group g = gs.get(audioIdx);
                    // The override pins the first track of the chosen group; other tracks in that
                    // group are never selected here.
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), 0)).build());
                    Format f = g.getTrackFormat(0);
                    // Without a language tag the toast shows a 1-based label, such as "Faixa 2"
                    // for index 1.
                    String l = f.language!=null ? f.language : ("Faixa "+(audioIdx+1));
                    js("window.z4kToast&&z4kToast('🎙️ Áudio: "+esc(l)+"')");
                } catch(Exception e){ js("window.z4kToast&&z4kToast('Áudio indisponível')"); }
            }});
        }
        @JavascriptInterface public void toggleSub(){
            runOnUiThread(new Runnable(){ public void run(){
                try {
                    java.util.List<Tracks.Group> gs = new java.util.ArrayList<>();
                    for (Tracks.Group g : player.getCurrentTracks().getGroups()) if (g.getType()==C.TRACK_TYPE_TEXT) gs.add(g);
                    if (gs.isEmpty()) { js("window.z4kToast&&z4kToast('Sem legendas disponíveis')"); return; }
                    // With two text groups, successive calls go off, group 0, group 1, then off
                    // again; a later call restarts at group 0.
                    if (!subOn) { subOn=true; subIdx=0; }
                    else if (subIdx+1>=gs.size()) {
                        subOn=false;
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                        js("window.z4kToast&&z4kToast('Legenda desligada')");
                        return;
                    } else subIdx++;
                    Tracks.Group g = gs.get(subIdx);
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                        .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), 0)).build());
                    Format f = g.getTrackFormat(0);
                    String l = f.language!=null ? f.language : ("Legenda "+(subIdx+1));
                    js("window.z4kToast&&z4kToast('💬 Legenda: "+esc(l)+"')");
                } catch(Exception e){ js("window.z4kToast&&z4kToast('Legenda indisponível')"); }
            }});
        }
        /**
         * Clearing items leaves no current media item, so a later setBuffer has nothing to reload.
         */
        @JavascriptInterface public void stop(){ runOnUiThread(new Runnable(){ public void run(){ try{player.stop();player.clearMediaItems();}catch(Exception e){} }}); }
        /**
         * Example: at 10000 ms, seekBy(-15) clamps -5000 to 0; with a 60000 ms duration, 55000 +
         * 10 s clamps to 59000. With an unknown duration only the lower bound applies.
         */
        @JavascriptInterface public void seekBy(final int sec){ runOnUiThread(new Runnable(){ public void run(){ try{long dur=player.getDuration();long pos=player.getCurrentPosition()+sec*1000L;if(pos<0)pos=0;if(dur>0&&dur!=C.TIME_UNSET&&pos>dur-1000)pos=dur-1000;player.seekTo(pos);}catch(Exception e){} }}); }
        /**
         * Only negatives are clamped to 0; targets past the end go to the player unchanged.
         */
        @JavascriptInterface public void seekTo(final int ms){ runOnUiThread(new Runnable(){ public void run(){ try{player.seekTo(ms<0?0:ms);}catch(Exception e){} }}); }
        /**
         * Flips the flag on the calling thread and returns the new state, true meaning paused.
         * play() resets it to false and onPause sets it to true.
         */
        @JavascriptInterface public boolean toggle(){ paused=!paused; final boolean p=paused; runOnUiThread(new Runnable(){ public void run(){ try{player.setPlayWhenReady(!p);}catch(Exception e){} }}); return p; }
        // Volume (0..1) aplicado no player; retorna o valor em %
        @JavascriptInterface public int setVol(float v){ vol=Math.max(0f,Math.min(1f,v)); runOnUiThread(new Runnable(){ public void run(){ try{player.setVolume(vol);}catch(Exception e){} }}); return Math.round(vol*100); }
        // Buffer: recria o player se o limiar mudou. Sem JS esperando retorno (nao bloqueia).
        @JavascriptInterface public void setBuffer(final int minMs, final int maxMs, final int playMs, final int rebufMs){
            runOnUiThread(new Runnable(){ public void run(){
                try {
                    // Same min and max return early even when the playback thresholds differ.
                    if (minMs==curMin && maxMs==curMax) return; // limiar igual -> nao recria
                    boolean wasPlaying=false; String uri=null; long pos=0;
                    // The URI, position and playing state are read before buildPlayer releases the
                    // old player; if reading fails, uri stays null and the new player starts
                    // empty.
                    try { wasPlaying=player.isPlaying(); if (player.getCurrentMediaItem()!=null && player.getCurrentMediaItem().localConfiguration!=null) uri=player.getCurrentMediaItem().localConfiguration.uri.toString(); pos=player.getCurrentPosition(); } catch(Exception e){}
                    buildPlayer(minMs, maxMs, playMs, rebufMs);
                    // Recarrega a mídia atual no novo player (mantém o vídeo ao mudar o perfil)
                    if (uri!=null) { player.setMediaItem(MediaItem.fromUri(uri)); player.prepare(); player.seekTo(pos); player.setPlayWhenReady(wasPlaying); }
                } catch(Exception e){}
            }});
        }
        // === Atualização: baixa o APK via DownloadManager e abre o instalador ===
        @JavascriptInterface public void installUpdate(final String url) {
            runOnUiThread(new Runnable(){ public void run(){
                try {
                    final File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "z4k-update.apk");
                    // Removes a previous download so DownloadManager can write to the same fixed
                    // destination.
                    if (apk.exists()) apk.delete();
                    final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request rq = new DownloadManager.Request(Uri.parse(url));
                    rq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    rq.setDestinationUri(Uri.fromFile(apk));
                    // The id is captured so the receiver ignores completions of unrelated
                    // downloads.
                    final long id = dm.enqueue(rq);
                    BroadcastReceiver rcv = new BroadcastReceiver(){
                        @Override public void onReceive(Context ctx, Intent it) {
                            // The completion broadcast also arrives for failed downloads;
                            // installApk then rejects the unreadable file and shows the error
                            // toast.
                            if (it.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                            // Unregisters itself before installing so a repeated broadcast cannot
                            // trigger a second install.
                            try { unregisterReceiver(this); } catch(Exception ig){}
                            installApk(apk);
                        }
                    };
                    updRcv = rcv;
                    ContextCompat.registerReceiver(MainActivity.this, rcv, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
                } catch(Exception e){ js("window.z4kToast&&z4kToast('Erro ao baixar atualização')"); }
            }});
        }
        // === Login persistente: guarda user/pass no aparelho (SharedPreferences). ===
        @JavascriptInterface public void saveCreds(String u, String p){ try{ getSharedPreferences("z4kcreds",MODE_PRIVATE).edit().putString("u",u).putString("p",p).apply(); }catch(Exception e){} }
        /**
         * Returns user and password joined by a newline, or an empty string when no user is saved;
         * the page splits on the first newline.
         */
        @JavascriptInterface public String getCreds(){ try{ android.content.SharedPreferences sp=getSharedPreferences("z4kcreds",MODE_PRIVATE); String u=sp.getString("u",""); String p=sp.getString("p",""); return (u!=null&&u.length()>0)?(u+"\n"+p):""; }catch(Exception e){ return ""; } }
        @JavascriptInterface public void clearCreds(){ try{ getSharedPreferences("z4kcreds",MODE_PRIVATE).edit().clear().apply(); }catch(Exception e){} }
        // === Persistência das listas da UI (JSON) em SharedPreferences, separada do saveCreds. ===
        @JavascriptInterface public void saveLists(String json){ try{ getSharedPreferences("z4klists",MODE_PRIVATE).edit().putString("lists",json).apply(); }catch(Exception e){} }
        /**
         * Returns an empty string when nothing has been saved or reading fails.
         */
        @JavascriptInterface public String getLists(){ try{ return getSharedPreferences("z4klists",MODE_PRIVATE).getString("lists",""); }catch(Exception e){ return ""; } }
        // === Modo TV (Fire TV/Android TV) ===
        @JavascriptInterface public boolean isTv(){ return isTv; }
    }
}
