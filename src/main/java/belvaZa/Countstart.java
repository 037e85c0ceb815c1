/*
 * Builds word-frequency and comment-count spreadsheets from the diary HTML files in a "mixi"
 * directory. makeIndex reads each file, cuts out the title, body and comment sections, and cleans
 * each one with format. format also tallies comment authors into the shared replies and users maps
 * as a side effect. Each diary becomes one document in an in-memory Lucene index, and one combined
 * document holding every diary's text is added last. printSortedTVM reads that last document's
 * term vectors into one sheet per field, and init then writes the workbook to mixi.xls and opens
 * it.
 */
package belvaZa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.ja.JapaneseAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.SortedTermVectorMapper;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermVectorEntry;
import org.apache.lucene.index.TermVectorEntryFreqSortedComparator;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class Countstart {

    /**
     * POI column widths are in 1/256ths of a character, so 10000 is about 39 characters wide.
     */
    private static final int COLUMN_WIDTH = 10000;
    static Analyzer analyzer =new JapaneseAnalyzer();
    static Directory directory =new RAMDirectory();
    static HSSFWorkbook workbook =new HSSFWorkbook();
    /**
     * Maps a commenter id to the number of comment headers seen for it, across every string passed
     * to format.
     */
    static HashMap<String,Integer> replies = new HashMap<String,Integer>();
    /**
     * Maps a commenter id to the display name from its first sighting; later names for the same id
     * are ignored.
     */
    static HashMap<String,String> users = new HashMap<String,String>();
    
    public static void main(String[] args) {

        init();
    }

    private static void init() {
        try {

            // If indexing fails, the trace is printed and the workbook is still written with
            // whatever sheets were created.
            makeIndex();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        FileOutputStream out =null;
        try {
            //excelファイル開く
            //クラス FileOutputStream を使ってアプリケーションのデータを出力する
            out = new FileOutputStream("mixi.xls");
            // ワークブックをファイルへ書き出す
            workbook.write(out);

        } catch (IOException ex) {
            System.out.println(ex.toString());
        }finally{
            try {
                if(out!=null){
                    out.close();
                }
                // Runs in finally, so it is attempted even when writing the workbook failed.
                Runtime.getRuntime().exec("explorer mixi.xls");
            } catch (IOException ex) {
                System.out.println(ex.toString());
            }
        }
    }


    /*
     * インデックスの作成
     */
    private static void makeIndex() throws IOException {

        File dir =new File("mixi");
        // Waits for Enter before exiting so a console window stays open long enough to read the
        // message.
        if(dir.isDirectory()==false) {
            System.out.println("\"mixi\" is not directory");
            System.out.println("Please press Enter key");
            InputStreamReader inputStreamReader = new InputStreamReader(System.in);
            inputStreamReader.read();
            inputStreamReader.close();
            System.exit(0);
        }
        File files[] =dir.listFiles();//ディレクトリ内のファイル一覧
        // The true flag creates a fresh index, replacing anything already in the directory.
        IndexWriter writer = new IndexWriter(directory,analyzer,true);
        //全文章用のドキュメントオブジェクト
        Document alldoc = new Document();
        System.out.println(files.length);
        for(File file:files){
            Document doc = new Document();
            String text="";
            /*
             * ファイルを1行ずつ読み出してStringに足していく
             */
            BufferedReader br= new BufferedReader(new FileReader(file));
            String line;
            while((line = br.readLine())!=null){
                text += line + "\n";
            }
            br.close();

            try{
                int s=0;
                int e=0;
                // If the marker is absent, e is -1, and indexOf treats a negative start as 0, so
                // the title search covers the whole file.
                e = text.indexOf("<!--[viewDiaryBox]-->");//日記部分の始まる文字列を検索
                s=text.indexOf("<div class=\"listDiaryTitle\">", e);//タイトルの始まる文字列を検索
                e=text.indexOf("</div>", s);
                // A missing title or body tag leaves s at -1, so substring throws; the catch below
                // prints the file name and skips the file. That happens before any field is added,
                // so the skipped file contributes nothing to either document.
                String title=format(text.substring(s, e));//切り出した文字列からタグ等を除去
                s = text.indexOf("<div id=\"diary_body", e);
                e=text.indexOf("</div>", s);
                String body=format(text.substring(s, e));

                String comment="";
                // The comment section runs from its marker to the end of the file.
                s=text.indexOf("<!--comment-->",e);
                if(s!=-1){
                    comment=format(text.substring(s));
                }
                text=title+"。"+body+"。"+comment+"。";
                // Repeated fields with the same name accumulate in one document, so its term
                // vector sums each term's count over all diaries.
                alldoc.add(new Field("タイトル", title, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES));
                alldoc.add(new Field("内容", body, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES));
                alldoc.add(new Field("コメント", comment, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES));
                doc.add(new Field("タイトル", title, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES));
                doc.add(new Field("内容", body, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES));
                doc.add(new Field("コメント", comment, Field.Store.YES, Field.Index.ANALYZED, Field.TermVector.YES));

                writer.addDocument(doc);

            }catch(Exception e){
                System.out.println(file.getName());
            }
        }
        //全ての足した文章をインデックスに追加
        writer.addDocument(alldoc);
        writer.optimize();
        writer.close();
        
        //以下、解析開始
        //------------------------------------------------------------------------------------
        //各フィールドの単語を出現頻度順に数える
        printSortedTVM("タイトル");
        printSortedTVM("内容");
        printSortedTVM("コメント");


        int count=0;
        HSSFSheet sheet =workbook.createSheet("コメント数"); 
        ArrayList<Map.Entry<String, Integer>> entries =new ArrayList<Map.Entry<String, Integer>>(replies.entrySet());
        // Sorts ascending by count; the loop below walks backwards to write rows in descending
        // order, e.g. {a=3, b=1, c=5} becomes rows c, a, b.
        Collections.sort(entries,new Comparator<Map.Entry<String, Integer>>(){
            @Override
            public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
              return e1.getValue().compareTo(e2.getValue());
            }
        });
        for(int i=entries.size();i>0;i--){
            
            Map.Entry<String, Integer> me = entries.get(i-1);
            HSSFRow row =sheet.createRow(count);
            HSSFCell cell0 = row.createCell(0);
            cell0.setCellValue(users.get(me.getKey()));
            HSSFCell cell1 = row.createCell(1);
            cell1.setCellValue(replies.get(me.getKey()));
            count++;
        }
        sheet.setColumnWidth(0, COLUMN_WIDTH);
    }


    private static String format(String text) {
        /*
         * 返信タグのユーザ名と IDとコメント数を抽出する
         */
        text = text.replaceAll("<span class=\"commentTitleName\">(.*?)</span>", "\n---replay-$1-replay---\n");
        int s= text.indexOf("---replay-");
        while(s!=-1){
            int e = text.indexOf("-replay---",s);
            String name = text.substring(s+"---replay-".length(), e);
            // The id is the text after "id=" up to the first '">', and the name lies between that
            // '">' and the last '<'. For example, an inner part of <a href="x?id=42">Ann</a>
            // yields id 42 and name Ann.
            String id=name.substring(name.indexOf("id=")+3,name.indexOf("\">"));
            String user = name.substring(name.indexOf("\">")+2,name.lastIndexOf("<"));
            
            if(replies.containsKey(id)){
                replies.put(id, replies.get(id)+1);
            } else {
                replies.put(id, 1);
                // An empty name falls back to the id, so column 0 of the count sheet is never
                // blank.
                users.put(id,"".equals(user)?id:user);
            }
            // Searching from s+1 moves on to the next marker, so each marker is counted once.
            s=text.indexOf("---replay-",s+1);
        }
        // The markers are stripped so commenter names and ids are not indexed as words.
        text = text.replaceAll("---replay-.*?-replay---", "");
        
        /*
         *タグを除去
         */
        text = text.replaceAll("<.*?>", "");
        /*
         * [mixi]の除去
         */
        text = text.replaceAll("\\[mixi\\]", "");
        /*
         * &nbsp;の除去
         */
        text = text.replaceAll("&nbsp;", "");
        /*
         * 日時の除去
         */
        text = text.replaceAll("[0-9]+年[0-9]+月[0-9]+日[0-9]+:[0-9]+", "");
        return text;

    }

    private static void printSortedTVM(String field) throws IOException {
        IndexReader reader = IndexReader.open(directory);
        SortedTermVectorMapper mapper= new SortedTermVectorMapper(new TermVectorEntryFreqSortedComparator());
        // This is the combined document's number; its value also equals the count of diaries
        // actually indexed.
        int length =reader.maxDoc()-1;
        reader.getTermFreqVector(length, field, mapper);
        SortedSet<TermVectorEntry> ss =mapper.getTermVectorEntrySet();
        HSSFSheet sheet =workbook.createSheet(field);
        Iterator<TermVectorEntry> i =ss.iterator();
        
        int count=0;
        // HSSF sheets allow at most 65536 rows, so at most the 65535 most frequent terms are
        // written.
        while(i.hasNext()&&count<65535){
            TermVectorEntry entry = i.next();
            HSSFRow row =sheet.createRow(count);
            HSSFCell cell0 = row.createCell(0);
            cell0.setCellValue(entry.getTerm());
            HSSFCell cell1 = row.createCell(1);
            // Total occurrences across all diaries, because the vector belongs to the combined
            // document.
            cell1.setCellValue(entry.getFrequency());
            Term term =new Term(field,entry.getTerm());
            // The combined document contains every term, so 1 is subtracted to count only the
            // individual diaries that contain it.
            int freq=reader.docFreq(term)-1;
            HSSFCell cell2 = row.createCell(2);
            cell2.setCellValue(freq);
            count++;
        }
        sheet.setColumnWidth(0, COLUMN_WIDTH);
        reader.close();
        System.out.println(""+length+" 日記 "+field+" finish");

    }
}
