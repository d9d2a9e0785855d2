package com.tellevel.dropbox;

import com.tellevel.CloudTestSupport;
import com.tellevel.standin.DropboxStandInServer;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchLeakTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Test
    public void leak() throws Exception {
        ShadowLog.stream = System.out;
        File cloud = tmp.newFolder("cloud");
        new File(cloud, "x").mkdirs();
        DropboxStandInServer server = CloudTestSupport.startServer(cloud);
        CloudTestSupport.signIn(RuntimeEnvironment.getApplication(), server);
        DropboxManager m = DropboxManager.getInstance();
        for (int i = 0; i < 3; i++) {
            long t = System.nanoTime();
            System.out.println("call " + i + " -> " + m.createFolder("/", "x") + " " + (System.nanoTime() - t) / 1000000 + "ms");
        }
        server.stop();
    }
}
