/*
 * Checks the Downloader script VM's wait and branch rules using the compiled SCRIPT bytes, which
 * vm() loads into a new VM for every use. Each test starts entry 22, feeds results through
 * setResult, and reads running, paused and isFinished to see where the script stopped. The second
 * test saves the VM while it waits and restores that state into another VM loaded with the same
 * script.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** The script VM's wait and branch rules, and a save taken while it waits. */
public class DownloaderTest {
    /** @22: set v0 5; wait; if result == 1 one; if v0 != 5 stop; finish; one: wait; stop: end (Stories compiled). */
    static final byte[] SCRIPT = {1, 22, 0, 0, 0, 29, 7, 0, 0, 0, 5, 3, 2, 2, 0, 0, 0, 0, 0, 1, 0, 27, 2, 1, 0, 0, 1,
            0, 0, 5, 0, 28, 4, 3, 0};

    /**
     * Every call loads a new Downloader, so no test shares VM state with another.
     */
    static Downloader vm() {
        Downloader vm = new Downloader();
        vm.loadScript(new DataInputStream(new ByteArrayInputStream(SCRIPT)), 0, false);
        return vm;
    }

    @Test
    public void waitsForAResultAndBranchesOnIt() {
        Downloader vm = vm();
        // Starting at 22 runs up to the first wait, so the VM is running but not finished.
        vm.start((byte) 22);
        assertTrue(vm.running);
        assertFalse(vm.isFinished());
        // Result 1 takes the branch to the second wait, so the VM neither finishes nor pauses.
        vm.setResult(1);
        assertFalse("waits again on the branch taken", vm.isFinished() || vm.paused);
        // The second wait's result goes on to the end, which finishes the script.
        vm.setResult(0);
        assertTrue(vm.isFinished());

        // On this run result 0 skips the branch, and since v0 is still 5 the script reaches
        // finish, which leaves it running and paused.
        vm.start((byte) 22);
        vm.setResult(0);
        assertTrue("finish: runs on until the next result", vm.running && vm.paused);
    }

    @Test
    public void aSavedWaitGoesOnWhereItWas() throws Exception {
        Downloader vm = vm();
        vm.start((byte) 22);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Saved while stopped at the first wait.
        vm.save(new DataOutputStream(bytes));
        Downloader loaded = vm();
        // Result 0 can only reach finish if v0 came back as 5, so the check also covers the
        // restored variables.
        loaded.restore(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(loaded.running);
        loaded.setResult(0);
        assertTrue("v0 came back as 5, so the script reached finish", loaded.paused && loaded.running);
    }
}
