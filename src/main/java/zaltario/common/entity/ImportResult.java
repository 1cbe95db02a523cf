/*
 * Collects an import's books and observation texts, plus its file name and name; each list starts
 * empty.
 */
package zaltario.common.entity;

import java.util.ArrayList;

public class ImportResult {
    public ArrayList<Book> books = new ArrayList<>();
    public ArrayList<String> observations = new ArrayList<>();
    public ArrayList<String> detailsObservations = new ArrayList<>();
    public String importFilename;
    public String importName;
}
