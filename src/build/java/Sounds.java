/*
 * Turns each line of sounds.txt, <entry> <program> <notes...>, into a one-track MIDI sequence at 2
 * ticks per quarter note and stores it as an entry of container /8000. A note is a name such as
 * D#4, or R for a rest, with an optional /length in ticks. Notes play one after another on channel
 * 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** src/data/sounds.txt -> one short MIDI file a sound, entries of container /8000 (read by AudioPlayer). */
public final class Sounds {
    public static void build(File source, Data jar) throws Exception {
        for (String line : Files.readAllLines(new File(source, "sounds.txt").toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] word = line.split("\\s+");
            Sequence sequence = new Sequence(Sequence.PPQ, 2);
            Track track = sequence.createTrack();
            track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, Integer.parseInt(word[1]), 0), 0));
            long tick = 0;
            for (int i = 2; i < word.length; i++) {
                String[] note = word[i].split("/");
                // The length defaults to 1 tick, which is an eighth note at this resolution.
                long length = note.length > 1 ? Integer.parseInt(note[1]) : 1;
                if (!note[0].equals("R")) {
                    int key = pitch(note[0]);
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 100), tick));
                    // The note-off lands on the next note's start tick, so notes play back to back
                    // with no gap.
                    track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + length));
                }
                tick += length;
            }
            ByteArrayOutputStream midi = new ByteArrayOutputStream();
            // Written as MIDI file type 0.
            MidiSystem.write(sequence, 0, midi);
            jar.put(8000, Integer.parseInt(word[0]), midi.toByteArray());
        }
    }

    /** "C4" is 60, "D#4" 63. */
    private static int pitch(String name) {
        int octave = Integer.parseInt(name.substring(name.length() - 1));
        // The spaced string puts each natural note at its semitone index, with C at 0 and B at 11.
        // The octave is the last character only, so it is one digit.
        int key = "C D EF G A B".indexOf(name.charAt(0)) + (name.charAt(1) == '#' ? 1 : 0);
        return 12 * (octave + 1) + key;
    }
}
