/*
 * Holds a server's login settings, work directory and list of queues, and turns one queue's fields
 * into the pieces of a job script and its submit command. Every script method first finds the
 * queue by name through getQueue. A missing queue or a blank field gives null, or "sh" for the
 * submit command, so callers can leave that piece out. getWorkDir supplies the "/"-ended prefix
 * that other classes join paths onto.
 */
package jalvazo.com.ssh;

import jalvazo.run.ssh.SSHRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a server (a bean, stored by SSHServerFactory): how to log in, the work
 * directory, and the queues a job can be submitted to.
 */
public class SSHData {

    private String title;

    private String host;

    private int port;

    private String user;

    private String password;

    private String keyFile;

    private String workDirectory;

    private boolean sendingBinaries;

    private List<Queue> queues;

    public SSHData() {
        this.title = "";
        this.host = "";
        // 22 is the standard SSH port; SSHServer writes a host on any other port in known_hosts
        // form as "[host]:port".
        this.port = 22;
        this.user = "";
        this.password = "";
        this.keyFile = "";
        this.workDirectory = "";
        this.sendingBinaries = false;
        // The list is mutable and is handed out as is, so adding to getQueues() changes this
        // server.
        this.queues = new ArrayList<>();
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getKeyFile() {
        return this.keyFile;
    }

    public void setKeyFile(String keyFile) {
        this.keyFile = keyFile;
    }

    public String getWorkDirectory() {
        return this.workDirectory;
    }

    public void setWorkDirectory(String workDirectory) {
        this.workDirectory = workDirectory;
    }

    /**
     * The work directory ending with "/", so that names can be joined to it; empty when unset.
     */
    public String getWorkDir() {
        // For example, " /home/u/w " gives "/home/u/w/", "/home/u/w/" stays as it is, and null or
        // blank gives "", which leaves joined paths relative.
        String workDir = this.workDirectory == null ? "" : this.workDirectory.trim();
        return (workDir.isEmpty() || workDir.endsWith("/")) ? workDir : (workDir + "/");
    }

    /**
     * True when the program's own LAMMPS binaries and models are sent with each job.
     */
    public boolean isSendingBinaries() {
        return this.sendingBinaries;
    }

    public void setSendingBinaries(boolean sendingBinaries) {
        this.sendingBinaries = sendingBinaries;
    }

    public List<Queue> getQueues() {
        return this.queues;
    }

    public void setQueues(List<Queue> queues) {
        // A null list becomes an empty one, so getQueue can always loop without a null check on
        // the list.
        this.queues = queues == null ? new ArrayList<>() : queues;
    }

    public Queue getQueue(String name) {
        for (Queue queue : this.queues) {
            // The first queue with an equal name wins, so a later duplicate is never found; a null
            // name matches no queue.
            if (queue != null && queue.getName() != null && queue.getName().equals(name)) {
                return queue;
            }
        }

        return null;
    }

    public boolean isUsingGPU(String queueName) {
        int[] gpuDevices = this.getGpuDevices(queueName);
        return gpuDevices != null && gpuDevices.length > 0;
    }

    /**
     * The GPU device ids of the queue (written like "0 1" or "0,1"); null when it has none.
     */
    public int[] getGpuDevices(String queueName) {
        Queue queue = this.getQueue(queueName);
        String text = queue == null || queue.getGpuDevices() == null ? "" : queue.getGpuDevices().trim();
        if (text.isEmpty()) {
            return null;
        }

        try {
            // Splits on runs of spaces and commas, so "0, 1" and "0 1" both give {0, 1}.
            String[] words = text.split("[\\s,]+");
            int[] gpuDevices = new int[words.length];
            for (int i = 0; i < words.length; i++) {
                gpuDevices[i] = Integer.parseInt(words[i]);
            }
            return gpuDevices;

        } catch (NumberFormatException e) {
            // A single word that is not a number drops the whole list, and isUsingGPU then reports
            // false.
            return null;
        }
    }

    /**
     * The head of the job script (the shell line and the scheduler's options), ending with an
     * empty line.
     */
    public String getJobScriptHead(String queueName) {
        Queue queue = this.getQueue(queueName);
        String head = queue == null || queue.getHead() == null ? "" : queue.getHead().trim();
        // Returns null rather than "", so callers can tell that there is no head.
        return head.isEmpty() ? null : (head + "\n\n");
    }

    /**
     * The line running the command through the queue's mpirun line, followed by the number of
     * processes, with the output into the log and the errors into the err file; null without an
     * mpirun line.
     */
    public String getJobScriptMPI(String queueName, String command, String logName, String errName) {
        Queue queue = this.getQueue(queueName);
        String mpirun = queue == null || queue.getMpirun() == null ? "" : queue.getMpirun().trim();
        if (mpirun.isEmpty()) {
            return null;
        }

        // A process count below 1 is raised to 1: with "mpirun -np", 4 processes and "lmp", the
        // line is "mpirun -np 4 lmp > log 2> err".
        String line = mpirun + " " + Math.max(queue.getProcesses(), 1) + " " + command;
        // csh has no "2>", so the subshell sends standard output to the log and ">&" sends what is
        // left, the error output, to the err file.
        if (SSHRunner.isCshScript(this.getJobScriptHead(queueName))) {
            return "(" + line + " > " + logName + ") >& " + errName + "\n";
        }
        return line + " > " + logName + " 2> " + errName + "\n";
    }

    public String getJobScriptTail(String queueName) {
        Queue queue = this.getQueue(queueName);
        String tail = queue == null || queue.getTail() == null ? "" : queue.getTail().trim();
        return tail.isEmpty() ? null : (tail + "\n");
    }

    /**
     * The command that submits the job script, given as its last word (e.g. "sh", "qsub").
     */
    public String getSubmitCommand(String queueName) {
        Queue queue = this.getQueue(queueName);
        String submit = queue == null || queue.getSubmit() == null ? "" : queue.getSubmit().trim();
        // With no submit command the script is run by sh.
        return submit.isEmpty() ? "sh" : submit;
    }

    /**
     * A queue of a server (a bean).
     */
    public static class Queue {

        private String name;

        private int processes;

        private String gpuDevices;

        private String head;

        private String mpirun;

        private String tail;

        private String submit;

        public Queue() {
            // These defaults give one queue that runs the script directly with sh and one MPI
            // process.
            this.name = "default";
            this.processes = 1;
            this.gpuDevices = "";
            this.head = "#!/bin/sh";
            this.mpirun = "mpirun -np";
            this.tail = "";
            this.submit = "sh";
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getProcesses() {
            return this.processes;
        }

        public void setProcesses(int processes) {
            this.processes = processes;
        }

        public String getGpuDevices() {
            return this.gpuDevices;
        }

        public void setGpuDevices(String gpuDevices) {
            this.gpuDevices = gpuDevices;
        }

        public String getHead() {
            return this.head;
        }

        public void setHead(String head) {
            this.head = head;
        }

        public String getMpirun() {
            return this.mpirun;
        }

        public void setMpirun(String mpirun) {
            this.mpirun = mpirun;
        }

        public String getTail() {
            return this.tail;
        }

        public void setTail(String tail) {
            this.tail = tail;
        }

        public String getSubmit() {
            return this.submit;
        }

        public void setSubmit(String submit) {
            this.submit = submit;
        }

        @Override
        public String toString() {
            // Returns the name, so a queue is shown by its name wherever it is turned into a
            // string.
            return this.name;
        }
    }
}
