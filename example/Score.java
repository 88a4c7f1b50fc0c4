/*
 * Scores each file named on the command line and prints its name and score. The core first reads
 * the file with its argument index, then scores its whitespace-collapsed text under the file name
 * minus extension.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import opinion.OpinionCore_Enhanced_trad;

/**
 * Scores tagged files: java -Dfile.encoding=UTF-8 -cp target/classes example/Score.java FILE...
 */
public class Score
{
	public static void main(String[] args) throws Exception
	{
		// Scoring writes a per-topic file under out, so the directory must exist first.
		new File("out").mkdirs();
		OpinionCore_Enhanced_trad core=new OpinionCore_Enhanced_trad();
		for(int i=0; i<args.length; i++)
		{
			core.processOpinionDocFromFile(args[i], i);
			String name		=new File(args[i]).getName();
			// For a.b.txt the topic is a.b; for .txt the dot sits at index 0, so the whole name is
			// kept.
			String topicID	=name.lastIndexOf(".")>0 ? name.substring(0, name.lastIndexOf(".")) : name;
			String doc		=String.join(" ", Files.readString(Path.of(args[i])).trim().split("\\s+"));
			System.out.println(name+"\t"+core.getOpinionScore(doc, topicID));
		}
	}
}
