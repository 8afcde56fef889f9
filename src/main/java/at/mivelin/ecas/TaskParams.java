/*
 * Holds a background task's kind and a file, passed to DataTask and back to its listener.
 */
package at.mivelin.ecas;

import java.io.File;

public class TaskParams {
public enum TaskType {
	EXPORT_CSV,
	IMPORT_CSV,
	UPDATE_VMETER
};

public TaskType type;
public File file;

TaskParams(TaskType type, File file) {
	this.type = type;
	this.file = file;
}
}
