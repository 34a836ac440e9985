/*
 * A Function0 that runs one of three deferred actions, chosen by the tag a, and reads its operands
 * from b, c and d. Tag 0 stores a worker's progress Data in the WorkDatabase and returns null. Tag
 * 1 returns CertificatePinner.a applied to a pinner, a List and a String. Any other tag returns
 * ConnectPlan.a applied to a pinner, a Handshake and an Address.
 */
package androidx.work.impl.utils;

import androidx.work.Data;
import androidx.work.Logger;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkProgress;
import androidx.work.impl.model.WorkSpec;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kotlin.jvm.functions.Function0;

import okhttp3.Address;
import okhttp3.CertificatePinner;
import okhttp3.Handshake;
import okhttp3.internal.connection.ConnectPlan;

public final class e implements Function0 {
    public final int a;

    public final Object b;
    public final Object c;
    public final Object d;

    public e(Object obj, Object obj2, Object obj3, int i) {
        this.a = i;
        this.b = obj;
        this.c = obj2;
        this.d = obj3;
    }

    @Override
    public final Object invoke() {
        int i = this.a;
        Object obj = this.d;
        Object obj2 = this.c;
        Object obj3 = this.b;
        switch (i) {
            case 0:
                WorkProgressUpdater workProgressUpdater = (WorkProgressUpdater) obj3;
                UUID uuid = (UUID) obj2;
                Data data = (Data) obj;
                String str = WorkProgressUpdater.c;
                // The string form of the id is used both for the WorkSpec lookup and as the key of
                // the stored WorkProgress.
                String uuid2 = uuid.toString();
                Logger logger = Logger.c();
                String str2 = WorkProgressUpdater.c;
                uuid.toString();
                Objects.toString(data);
                logger.getClass();
                WorkDatabase workDatabase = workProgressUpdater.a;
                // The database's j() runs on the success path after o(), and through the finally
                // on the failure path, so no exit skips it.
                workDatabase.c();
                try {
                    WorkSpec workSpec = workDatabase.w().x(uuid2);
                    // A missing WorkSpec row for this id is an error; the catch below logs it and
                    // rethrows it.
                    if (workSpec == null) {
                        throw new IllegalStateException("Calls to setProgressAsync() must complete before a ListenableWorker signals completion of work by returning an instance of Result.");
                    }
                    // Progress is only stored while the work is running.
                    if (workSpec.b == WorkInfo.State.RUNNING) {
                        WorkProgress workProgress = new WorkProgress(uuid2, data);
                        workDatabase.v().c(workProgress);
                    } else {
                        // The Data is dropped here and nothing is written.
                        Logger.c().getClass();
                    }
                    workDatabase.o();
                } catch (Throwable th) {
                    try {
                        Logger.c().b(str2, "Error updating Worker progress", th);
                        throw th;
                    } finally {
                        workDatabase.j();
                    }
                }
                workDatabase.j();
                return null;
            case 1:
                return CertificatePinner.a((CertificatePinner) obj3, (List) obj2, (String) obj);
            default:
                return ConnectPlan.a((CertificatePinner) obj3, (Handshake) obj2, (Address) obj);
        }
    }
}
