/*
 * Keeps the single list of servers and the entry for this machine, read from and written to an XML
 * file in the system folder with java.beans XMLEncoder and XMLDecoder. reload replaces both from
 * the file, or builds a default entry for this machine, and saveSSHServers writes them back in the
 * same order. Changes to the list or to a server's data stay in memory until saved.
 */
package jalvazo.com.ssh;

import jalvazo.com.env.Environments;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored servers, and this machine's job settings, kept in the system folder.
 */
public final class SSHServerFactory {

    private static final String FILE_NAME = "ssh_servers.xml";

    private static final String FOCUS_TITLE = "FOCUS";

    /**
     * Made on first use; getInstance is synchronized, so two threads never build two factories.
     */
    private static SSHServerFactory instance = null;

    public static synchronized SSHServerFactory getInstance() {
        if (instance == null) {
            instance = new SSHServerFactory();
        }

        return instance;
    }

    private DummySSHServer dummySSHServer;

    private List<SSHServer> sshServers;

    private SSHServerFactory() {
        this.reload();
    }

    private static File getFile() {
        String systemPath = Environments.getSystemPathRegular();
        // Without a system path there is no file: reload keeps only defaults and saving does
        // nothing.
        return systemPath == null ? null : new File(systemPath, FILE_NAME);
    }

    /**
     * Reads the stored list again, dropping changes not saved.
     */
    @SuppressWarnings("unchecked")
    public synchronized void reload() {
        SSHData dummyData = null;
        List<SSHData> dataList = null;

        File file = getFile();
        if (file != null && file.isFile()) {
            try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
                // The objects are read in the order saveSSHServers writes them: this machine's
                // data first, then the server list.
                dummyData = (SSHData) decoder.readObject();
                dataList = (List<SSHData>) decoder.readObject();
            } catch (Exception e) {
                // A broken or unreadable file is reported and treated as empty, so defaults
                // follow.
                e.printStackTrace();
            }
        }

        if (dummyData == null) {
            dummyData = new SSHData();
            dummyData.setTitle("This machine");
            // By default this machine works in the projects folder itself, with one default queue.
            dummyData.setWorkDirectory(Environments.getProjectsPath());
            dummyData.getQueues().add(new SSHData.Queue());
        }

        this.dummySSHServer = new DummySSHServer(dummyData);
        this.sshServers = new ArrayList<>();
        if (dataList != null) {
            for (SSHData data : dataList) {
                this.sshServers.add(new SSHServer(data));
            }
        }
    }

    public synchronized void saveSSHServers() {
        File file = getFile();
        if (file == null) {
            return;
        }

        List<SSHData> dataList = new ArrayList<>();
        for (SSHServer sshServer : this.sshServers) {
            dataList.add(sshServer.getData());
        }

        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            encoder.writeObject(this.dummySSHServer.getData());
            encoder.writeObject(dataList);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // it holds passwords
        file.setReadable(false, false);
        file.setReadable(true, true);
    }

    public DummySSHServer getDummySSHServer() {
        return this.dummySSHServer;
    }

    public List<SSHServer> getSSHServers() {
        return this.sshServers;
    }

    public void addSSHServer(SSHServer sshServer) {
        // SSHServer does not override equals, so this check only rejects the same object twice,
        // not a second server with equal settings.
        if (sshServer != null && !this.sshServers.contains(sshServer)) {
            this.sshServers.add(sshServer);
        }
    }

    public boolean hasFOCUS() {
        for (SSHServer sshServer : this.sshServers) {
            // A FOCUS entry is found by its title alone.
            if (FOCUS_TITLE.equals(sshServer.getData().getTitle())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds and saves an entry for the FOCUS supercomputer, with a Slurm queue; its login host,
     * user and work directory are left to the user's account.
     */
    public void addFOCUS() {
        SSHData data = new SSHData();
        data.setTitle(FOCUS_TITLE);

        SSHData.Queue queue = new SSHData.Queue();
        queue.setName("slurm");
        queue.setHead("#!/bin/sh\n#SBATCH -N 1\n#SBATCH -n 1");
        queue.setSubmit("sbatch");
        data.getQueues().add(queue);

        this.addSSHServer(new SSHServer(data));
        // Saves at once, so the new entry is kept even if nothing else is saved later.
        this.saveSSHServers();
    }
}
