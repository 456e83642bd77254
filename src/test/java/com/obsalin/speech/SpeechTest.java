/*
 * Drives the speech module through Page with the SDK classes under stubs. setUp writes the lines
 * the recognizer hears: hello big world, a blank line it skips, second one, and third. results()
 * keeps all, text and time from each page call, while synthesis is checked through AliSpeechDemo
 * log lines.
 */
package com.obsalin.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.obsalin.core.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * Both values that start requires; leaving out token makes start refuse.
     */
    private static final String KEYS = "\"token\":\"token\",\"appkey\":\"key\"";
    private Page page;

    @Before
    public void setUp() throws Exception {
        File heard = File.createTempFile("heard", ".txt");
        Files.write(heard.toPath(), Arrays.asList("hello big world", "", "second one", "third"));
        System.setProperty("speech.file", heard.getPath());
        page = new Page();
    }

    // all, text and time of each RssSpeechToText call
    private List<String> results() {
        // The substring drops the RssSpeechToText( prefix and the closing parenthesis, so every
        // kept call must be one of these.
        return page.calls.stream().map(call -> JSON.parseObject(call.substring("RssSpeechToText(".length(), call.length() - 1)))
            .map(result -> result.get("all") + " " + result.get("text") + " " + result.get("time")).collect(Collectors.toList());
    }

    // intermediate results grow word by word, then the sentence ends; autostop stops after it
    @Test
    public void recognitionReportsPartialsThenStopsAfterFirstSentence() throws Exception {
        page.call("speech", "SpeechToText", "{" + KEYS + ",\"course\":true}");
        page.run(2500, () -> false);

        // Words take 200 ms each, so the partials come at 200, 400 and 600. The sentence end at
        // 600 is marked all 1. Without autostop, second one would follow within 2500 ms.
        assertEquals(Arrays.asList("0 hello 200", "0 hello big 400", "0 hello big world 600", "1 hello big world 600"), results());
    }

    // autostop "0" goes on listening until "stop", or "onDestroy", which also releases the client
    @Test
    public void stopAndDestroyEndListening() throws Exception {
        page.call("speech", "SpeechToText", "{" + KEYS + ",\"autostop\":\"0\"}");
        // Without intermediate results, two calls means both sentence ends. time counts only
        // words, not silence, so second one ends at 600 + 2 × 200 = 1000.
        page.run(5000, () -> page.calls.size() == 2);
        page.call("speech", "SpeechToText", "{\"action\":\"stop\"}");
        // 1200 ms covers the 800 ms silence plus the 200 ms word of third, so a third result would
        // show up if stop had not ended listening.
        page.run(1200, () -> false);
        assertEquals(Arrays.asList("1 hello big world 600", "1 second one 1000"), results());

        page.call("speech", "SpeechToText", "{" + KEYS + ",\"autostop\":\"0\"}");
        // A new start reads the file from its beginning, so hello big world comes back again at
        // 600.
        page.run(5000, () -> page.calls.size() == 3);
        page.call("speech", "SpeechToText", "{\"action\":\"onDestroy\"}");
        page.run(1200, () -> false);
        assertEquals(Arrays.asList("1 hello big world 600", "1 second one 1000", "1 hello big world 600"), results());
    }

    private List<String> audio() {
        return ShadowLog.getLogsForTag("AliSpeechDemo").stream().map(log -> log.msg)
            .filter(msg -> msg.startsWith("binary received length")).collect(Collectors.toList());
    }

    private boolean completed() {
        return ShadowLog.getLogsForTag("AliSpeechDemo").stream().anyMatch(log -> log.msg.startsWith("OnSynthesisCompleted"));
    }

    // a start without a token shows the toast; the audio arrives, 250 ms of 16 kHz PCM a character at rate 0
    @Test
    public void synthesisBringsAudioOfTheText() throws Exception {
        // Without a token, start is refused, so the module shows the failure toast and no audio
        // arrives.
        page.call("speech", "TextToSpeech", "{\"appkey\":\"key\",\"text\":\"你好\",\"speechRate\":0}");
        assertEquals("启动语音合成失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(audio().isEmpty());

        page.call("speech", "TextToSpeech", "{" + KEYS + ",\"text\":\"你好世界\"}");
        page.run(3000, this::completed);
        // At 16000 Hz, 250 ms is 4000 samples of 2 bytes, which is 8000 bytes a character, so
        // there are four chunks for the four characters, as at rate 0.
        assertEquals(Collections.nCopies(4, "binary received length: 8000"), audio());
    }

    @Test
    public void cancelSynthesizerStopsAudio() throws Exception {
        // jsondict is filled first because the module is expected to read token and appkey from
        // it.
        page.bridge.jsondict.putString("token", "token");
        page.bridge.jsondict.putString("appkey", "key");
        TextToSpeech textToSpeech = new TextToSpeech(page.bridge);
        // Thirty characters need at least thirty 10 ms pauses, so cancelling at once should cut
        // the audio short.
        textToSpeech.startSynthesizer("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十");
        textToSpeech.cancelSynthesizer(null);
        int heard = audio().size();
        Thread.sleep(300);

        // No chunk may arrive in the 300 ms after cancel, and completion must never be logged.
        assertEquals(heard, audio().size());
        assertTrue(heard < 30);
        assertTrue(!completed());
    }
}
