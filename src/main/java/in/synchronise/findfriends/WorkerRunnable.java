/*
 * Runs one of two LocationWorker steps wherever it is posted: kind 0 runs the scheduled timeout,
 * and any other kind runs the extra-details update.
 */
package in.synchronise.findfriends;

public final class WorkerRunnable implements Runnable {

    public final int kind;

    public final LocationWorker worker;

    public WorkerRunnable(LocationWorker worker, int kind){
        this.kind = kind;
        this.worker = worker;
    }

    public final void run(){
        switch(kind){
            case 0:
                worker.runScheduleWorkTimeout();
                break;
            default:
                worker.handleUpdateExtraDetails();
                break;
        }
    }
}
