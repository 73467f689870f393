// Stand-in for Firebase Cloud Storage's UploadTask (firebase-storage is not served): completes when the
// file is stored in the local storage folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    UploadTask(Task<TaskSnapshot> task) {
        super(task);
    }

    public static class TaskSnapshot {
        private final StorageReference ref;
        private final StorageMetadata metadata;
        private final long bytes;

        TaskSnapshot(StorageReference ref, StorageMetadata metadata, long bytes) {
            this.ref = ref;
            this.metadata = metadata;
            this.bytes = bytes;
        }

        public StorageMetadata getMetadata() {
            return metadata;
        }

        public StorageReference getStorage() {
            return ref;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }
    }
}
