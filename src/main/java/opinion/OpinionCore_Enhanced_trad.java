/*
 * Scores the sentiment of a space-separated, part-of-speech tagged document as the sum of
 * per-sentence scores. readDic fills Properties maps with positive, negative and negation word
 * lists and a per-character score table. processOpinionDocFromFile triggers that load once, and
 * getOpinionScore then hands the document to judgeBySentence. For each tagged token, that method
 * derives a score from its characters, forces the sign through the word lists, reverses scores
 * around negation words and adds each sentence's score to a total. Each word and its score are
 * also written to a per-topic file under out.
 */
package opinion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class OpinionCore_Enhanced_trad
{
	
	/**
	 * Relative paths, resolved against the process working directory.
	 */
	private String posFilename=	"dic_trad"+File.separator+"positive_new.txt";
	private String negFilename=	"dic_trad"+File.separator+"negative_new.txt";
	private String negationFile="dic_trad"+File.separator+"negation.txt";
	private String negUniFilename=	"dic_trad"+File.separator+"neg_unigram.txt";
	private String posUniFilename=	"dic_trad"+File.separator+"pos_unigram.txt";
	
	/**
	 * The plain maps are keyed by word plus the line's first field, and the Tag maps by the bare
	 * word, which is what scoring looks up; values are empty and only presence matters.
	 */
	private Properties posWords,posWordsTag;
	private Properties negWords,negWordsTag;
	private Properties negationWords,negationWordsTag;
	/**
	 * Maps a single character to a signed score stored as a string; the positive file is read
	 * last, so it overwrites any character also in the negative file.
	 */
	private Properties unigramScore;
	
	/**
	 * Set by processOpinionDocFromFile rather than by readDic; while true, readDic returns at
	 * once.
	 */
	public boolean loadDic=false;
	/**
	 * wordTH is the minimum absolute score for an unlisted word to count; charTH is the stricter
	 * minimum for one-character words.
	 */
	double wordTH=0.3,charTH=0.5;
	boolean dicWordExist	=false;
	boolean debug			=false;
	
	public OpinionCore_Enhanced_trad() throws Exception
	{
		
	}
	
	/**
	 * Each file is read in its own try block, so an unreadable file only prints a message and
	 * leaves its map empty while the others still load.
	 */
	public void readDic()
	{	
		if(loadDic)
			return;
		System.out.println("Dictionaries Reload...");
		
		String oneLine	="";
		posWords		=new Properties();
		negWords		=new Properties();
		negationWords	=new Properties();
		posWordsTag		=new Properties();
		negWordsTag		=new Properties();
		negationWordsTag=new Properties();
		unigramScore	=new Properties();
		
		BufferedReader posReader;
		try 
		{
			posReader		=new BufferedReader(new FileReader(posFilename));			
			while((oneLine=posReader.readLine())!=null)
			{
				// The line read by the outer loop is not stored; entries come from the lines read
				// here, until an entry of two characters or fewer or end of file.
				while(oneLine.length()>2)
				{
					if((oneLine=posReader.readLine())==null)
						break;
					// For example the line a;b;c stores ba and ca in posWords and b and c in
					// posWordsTag.
					String[] tokens=oneLine.split(";",0);
					for(int i=1; i<tokens.length; i++)
					{
						posWords   .setProperty(tokens[i]+tokens[0], "");
						posWordsTag.setProperty(tokens[i], 			"");
					}
				}
			}
			posReader.close();
		}
		catch(Exception e)
		{
			System.out.println("Read Positive Dic File Error:"+e.toString());
		}
		
		BufferedReader negReader;
		try 
		{
			negReader		=new BufferedReader(new FileReader(negFilename));			
			while((oneLine=negReader.readLine())!=null)
			{
				while(oneLine.length()>2)
				{
					if((oneLine=negReader.readLine())==null)
						break;
					String[] tokens=oneLine.split(";",0);
					for(int i=1; i<tokens.length; i++)
					{
						negWords   .setProperty(tokens[i]+tokens[0], "");
						negWordsTag.setProperty(tokens[i], 			"");
					}
				}
			}
			negReader.close();
		}
		catch(Exception e)
		{
			System.out.println("Read Negative Dic File Error:"+e.toString());
		}
		
		BufferedReader negationReader;
		try 
		{
			negationReader		=new BufferedReader(new FileReader(negationFile));			
			while((oneLine=negationReader.readLine())!=null)
			{
				// Only the first semicolon field of each negation line is kept.
				String[] tokens=oneLine.split(";",0);
				if(tokens.length>=1)
					negationWords.setProperty(tokens[0], "");
			}
			negationReader.close();
		}
		catch(Exception e)
		{
			System.out.println("Read Negation Dic File Error:"+e.toString());
		}
		
		BufferedReader negUniReader,posUniReader;
		try 
		{
			negUniReader=new BufferedReader(new FileReader(negUniFilename));			
			while((oneLine=negUniReader.readLine())!=null)
			{
				String[] tokens=oneLine.split("\t",0);
				if(tokens.length>=5)
				{
					// With field 3 as p and field 4 as w, the stored score is (1-2p)*w, e.g. p=0.2
					// and w=0.5 give 0.3.
					unigramScore.setProperty(tokens[0], Double.toString( (1-Double.parseDouble(tokens[3])-Double.parseDouble(tokens[3]))*Double.parseDouble(tokens[4]) ));
				}
			}
			negUniReader.close();
		}
		catch(Exception e)
		{
			System.out.println("Read Negative Unigram Dic File Error:"+e.toString());
		}
		
		try 
		{
			posUniReader=new BufferedReader(new FileReader(posUniFilename));			
			while((oneLine=posUniReader.readLine())!=null)
			{
				String[] tokens=oneLine.split("\t",0);
				if(tokens.length>=5)
				{
					// Here the score is (2p-1)*w, e.g. p=0.8 and w=0.5 give 0.3.
					unigramScore.setProperty(tokens[0], Double.toString( (Double.parseDouble(tokens[3])-1+Double.parseDouble(tokens[3]))*Double.parseDouble(tokens[4]) ));
				}
			}
			posUniReader.close();
		}
		catch(Exception e)
		{
			System.out.println("Read Positive Unigram Dic File Error:"+e.toString());
		}
		
	}
	
	/**
	 * Because the flag is set after readDic returns, only the first call loads the dictionaries.
	 */
	public void processOpinionDocFromFile(String query, int num)
	{
		readDic();
		loadDic=true;
	}
	
	public double getOpinionScore(String docString, String topicID) throws IOException
	{
		return judgeBySentence(docString,topicID);
	}
	
	/**
	 * Keeps per-sentence state while walking tokens: countScore is the running sentence score,
	 * lastOpinion and lastOpinionIdx hold the latest opinion word, and negate, negateIdx and
	 * negateScore describe an open negator.
	 */
	double judgeBySentence(String docString, String topicID) throws IOException
	{
		double countScore=0;
		double totalScore=0.0;
		int countNegation=0,lastOpinionIdx=-1,negateIdx=-1;
		double lastOpinion=0,tokenScore=0.0,negateScore=0.0;
		boolean negate		=false;
		boolean existInDic	=false;
		String senContent	="";//just for print out
		String token		="";
		String[] tokens		=docString.split(" ",0);
		String wordType		="";
		
		double w1Score,w2Score;//for unigram double-word support

		// Creates or truncates out/topicID.txt and throws IOException if it cannot be opened.
		FileWriter fw=new FileWriter("out"+File.separator+topicID+".txt");

		for(int i=0; i<tokens.length; i++)
		{
			
			if(debug)
				senContent+=tokens[i];
			existInDic=false;
			// Tokens look like word(TAG)suffix. A token without '(' has no word and is skipped.
			int wordEnd=tokens[i].indexOf("(");
			// A token is scored only if its tag is one of these or its bare word is a negator; the
			// (V and (D checks match any tag starting with those letters.
			if(tokens[i].indexOf("(A)")   ==-1 &&//adj
			   tokens[i].indexOf("(V")	   ==-1 &&//verb
			   tokens[i].indexOf("(Na)")   ==-1 &&//noun
			   tokens[i].indexOf("(Nb)")   ==-1 &&//noun
			   tokens[i].indexOf("(D")	   ==-1 &&//adverb
			   tokens[i].indexOf("(Cbb)")  ==-1 &&//conjunction
			   tokens[i].indexOf("(PERIODCATEGORY)")		==-1 &&
			   tokens[i].indexOf("(EXCLANATIONCATEGORY)")	==-1 &&
			   tokens[i].indexOf("(QUESTIONCATEGORY)")	    ==-1 &&
			   tokens[i].indexOf("(COMMACATEGORY)")		    ==-1 &&
			   tokens[i].indexOf("(SEMICOLONCATEGORY)")		==-1 &&
			   negationWords.getProperty(tokens[i].substring(0,Math.max(wordEnd,0)),"NaN").equals("NaN"))//not in dictionary
			{
				// A skipped last token never reaches the sentence-end block below, so the pending
				// sentence score is added here.
				if(i==tokens.length-1)
				{
					totalScore = totalScore + countScore;
				}
				// A skipped token without '(' is written whole.
				fw.write((wordEnd==-1 ? tokens[i] : tokens[i].substring(0, wordEnd))+"/0 ");
				continue;
			}

			int index =wordEnd;			//check "(" exist?
			// A token starting with '(' has no word and writes nothing.
			if(index!=-1 && index!=0)
			{
				token=tokens[i].substring(0,index);	    //token
				
		        //unigram support
		        index=tokens[i].indexOf(")");			//extract attr.
		        // The suffix after ')' selects the scoring rule, e.g. word(VH)2 gives 2; without
		        // ')' the value from an earlier token is kept.
		        if(index!=-1)
		        	wordType=tokens[i].substring(index+1,tokens[i].length());
		        
	        	//calculate token score
		        if((wordType==null || wordType.equals("") || wordType.equals("0") || wordType.equals("1") || token.length()<2) )//for fail parsing
		        {
		        	tokenScore=0.0;
		        	String tokenScoreS;
		        	for(int tki=0; tki<token.length(); tki++)
		        		if(!(tokenScoreS=unigramScore.getProperty(Character.toString(token.charAt(tki)),"NaN")).equals("NaN"))
		        			tokenScore=tokenScore + Double.parseDouble(tokenScoreS);
		        	tokenScore=tokenScore/token.length();
		        }
		        else
		        {
		        	// Types 2 and 4 combine the first two characters' scores.
		        	if(wordType.equals("2") || wordType.equals("4") )//N1*N2
		        	{
		  		        w1Score=0.0;w2Score=0.0;
		  		        tokenScore=0.0;
		  		        String tokenScoreS;
		  		        if(!(tokenScoreS=unigramScore.getProperty(Character.toString(token.charAt(0)),"NaN")).equals("NaN"))
		  		        {
		  		        	w1Score=Double.parseDouble(tokenScoreS);
		  		        }
		  		        if(!(tokenScoreS=unigramScore.getProperty(Character.toString(token.charAt(1)),"NaN")).equals("NaN"))
		  		        {
		  		        	w2Score=Double.parseDouble(tokenScoreS);
		  		        }
		        		// For example 0.3 and -0.5 give -0.5, while 0.3 and 0.6 give 0.3.
		        		if(w1Score*w2Score>0)//same sign, take w1
		        			tokenScore=w1Score;
		        		else if(w1Score*w2Score<0)//diff sign, pick larger magnitude
		        			if(Math.abs(w1Score)>=Math.abs(w2Score))
		        				tokenScore=w1Score;
		        			else
		        				tokenScore=w2Score;
		        		else
		        		{
		        			// A zero product means at least one is zero, so the other is taken;
		        			// both zero leave 0.
		        			if(w1Score==0)
		        				tokenScore=w2Score;
		        			else if(w2Score==0)
		        				tokenScore=w1Score;
		        		}
		        	}
		        	else if(wordType.equals("3") || wordType.equals("5") || wordType.equals("7"))//N2=NaN or 0
		        	{
		        		//check w2 first
	  		        	tokenScore=0.0;
	  		        	String tokenScoreS;
	  		        	// Types 3, 5 and 7 prefer the second character and fall back to the first
	  		        	// only if that yields 0.
	  		        	if(!(tokenScoreS=unigramScore.getProperty(Character.toString(token.charAt(1)),"NaN")).equals("NaN"))
	  		        		tokenScore=Double.parseDouble(tokenScoreS);
	  		        	if(tokenScore==0)//if w2 failure, check w1 next
	  		        	{
	  		        		if(!(tokenScoreS=unigramScore.getProperty(Character.toString(token.charAt(0)),"NaN")).equals("NaN"))
	  		        			tokenScore=Double.parseDouble(tokenScoreS);
	  		        	}
		        	}
		        	else if(wordType.equals("6"))//V*N1
		        	{
	  		        	tokenScore=0.0;
	  		        	String tokenScoreS;
	  		        	// Type 6 uses the second character's score with its sign reversed.
	  		        	if(!(tokenScoreS=unigramScore.getProperty(Character.toString(token.charAt(1)),"NaN")).equals("NaN"))
	  		        		tokenScore=-1*Double.parseDouble(tokenScoreS);
		        	}
		        	else//check avg score, normalization
		        	{
	  		        	tokenScore=0.0;
	  		        	String tokenScoreS;
	  		        	for(int tki=0; tki<token.length(); tki++)
	  		        		if(!(tokenScoreS=unigramScore.getProperty(Character.toString(token.charAt(tki)),"NaN")).equals("NaN"))
	  		        			tokenScore=tokenScore + Double.parseDouble(tokenScoreS);
	  		        	tokenScore=tokenScore/token.length();
		        	}
		        }
		        		
				fw.write(token+"/");
				double printoutScore=0.0;
				// A positive-listed word has its score made non-negative and added to the
				// sentence.
				if(!posWordsTag.getProperty(token,"NaN").equals("NaN"))
				{
					existInDic=true;
					dicWordExist=true;
					if(tokenScore<0)
						tokenScore=tokenScore *(-1);
					countScore+=tokenScore;
					if(negate)
					{
						if(lastOpinionIdx!=-1)
						{
							// Subtracting twice reverses a value already added. With the previous
							// opinion at 2, the negator at 3 and this word at 6, 3 > 1 so the
							// previous opinion is reversed; otherwise this word is.
							if(i-negateIdx>negateIdx-lastOpinionIdx)
								countScore=countScore-lastOpinion*2;
							else
								countScore=countScore-2*tokenScore;
						}
						else
							countScore=countScore-2*tokenScore;
						lastOpinionIdx=-1;
						lastOpinion=0.0;
					}
					else
					{
						// A listed word that is also a negator is not remembered as an opinion.
						if(negationWords.getProperty(token,"NaN").equals("NaN"))
							lastOpinion=tokenScore;
						else
							lastOpinion=0;
					}
					negate=false;
					if(negationWords.getProperty(token,"NaN").equals("NaN"))
						lastOpinionIdx=i;
					printoutScore=Math.abs(tokenScore);
				}
				if(!negWordsTag.getProperty(token,"NaN").equals("NaN"))
				{
					existInDic=true;
					dicWordExist=true;
					// A negative-listed word has its score made non-positive, including one that
					// the positive block just made positive.
					if(tokenScore>0)
						tokenScore=tokenScore*(-1);
					countScore+=tokenScore;
					if(negate)
					{
						if(lastOpinionIdx!=-1)
						{
							if(i-negateIdx>negateIdx-lastOpinionIdx)
								countScore=countScore-lastOpinion*2;
							else
								countScore-=2*tokenScore;
						}
						else
							countScore-=2*tokenScore;
						lastOpinionIdx=-1;
						lastOpinion=0.0;
					}
					else
					{
						if(negationWords.getProperty(token,"NaN").equals("NaN"))
							lastOpinion=tokenScore;
						else
							lastOpinion=0.0;
					}
					negate=false;
					if(negationWords.getProperty(token,"NaN").equals("NaN"))
						lastOpinionIdx=i;
					printoutScore=-1.0*Math.abs(tokenScore);
				}
				fw.write(printoutScore+" ");

				//unigram add
				if (Math.abs(tokenScore)>wordTH && negationWords.getProperty(token,"NaN").equals("NaN")) 
				{
					//串詞優先
					if(token.length()==1 && (Math.abs(tokenScore)<charTH || (tokens[i].indexOf("(A)")   ==-1 && tokens[i].indexOf("(D)")   ==-1)))
					{
						tokenScore=0.0;
					}
					else
					{
						// Listed words were already added above, so only unlisted words are added
						// here.
						if(!existInDic)
						{
							countScore+=tokenScore;
							if(negate)
							{
								if(lastOpinionIdx!=-1)
								{
									if(i-negateIdx>negateIdx-lastOpinionIdx)
										{countScore-=	lastOpinion*2;lastOpinionIdx=i;lastOpinion=tokenScore;}
									else
										{countScore-=2*tokenScore;lastOpinionIdx=-1;}
								}
								else
									{countScore-=2*tokenScore;}
								lastOpinionIdx=-1;
								lastOpinion=0.0;
							}
							else
							{
								if(negationWords.getProperty(token,"NaN").equals("NaN"))
									{lastOpinion=tokenScore;}
								else
									{lastOpinion=0;}
							}
							negate=false;
						}
					}
				}
				else if (negationWords.getProperty(token,"NaN").equals("NaN"))
					tokenScore=0.0;

				// Two negators in a row cancel; the first opens a negation and keeps its own score
				// in negateScore.
				if(!negationWords.getProperty(token,"NaN").equals("NaN"))
				{
					existInDic=true;
					countNegation++;
					if(negate)
						negate=false;
					else
					{
						negateIdx=i;
						negate=true;
						negateScore=tokenScore;
					}
				}
				
				// A comma closes any open negation and forgets the last opinion without ending the
				// sentence.
				if(tokens[i].indexOf("(COMMACATEGORY)")!=-1)	//check ","
				{
					negate=false;
					lastOpinionIdx=-1;
				}
				
				// At a sentence end, an open negator with no opinion after it reverses the
				// previous opinion if there is one, otherwise it adds its own score.
				if(tokens[i].indexOf("(PERIODCATEGORY)")		    !=-1 ||
				   tokens[i].indexOf("(QUESTIONCATEGORY)")	    !=-1 ||
				   tokens[i].indexOf("(EXCLANATIONCATEGORY)")	!=-1 ||
				   tokens[i].indexOf("</TEXT>")					!=-1 ||
				   i==tokens.length-1)//only A,V,N,D,Cbb are processed
				{
					if(negate)
					{
						if(lastOpinionIdx!=-1)
							countScore=countScore+(-1.0)*lastOpinion*2;
						else
							countScore+=negateScore;
					}
					if(debug)
					{
						// Strips the (TAG) parts so only the words are printed.
						senContent=senContent.replaceAll("\\([^\\)]+\\)", "");
						fw.write("\n");
						fw.write(senContent+"\n");
						fw.write("***Score="+countScore+"\n");
						senContent="";
					}
					totalScore+=countScore;
					countScore=0.0;
					countNegation=0;
					negate=false;
				}
			}

		}//for
		
		// The last sentence was added when its skipped last token was seen; a negator left open
		// still adjusts the total.
		if(negate)
		{
			// Same rule as at a sentence end, applied to the document total.
			if(lastOpinionIdx!=-1)
				totalScore=totalScore+(-1.0)*lastOpinion*2;
			else
				totalScore+=negateScore;
		}
		
		fw.close();
		// Positive-listed words push the total up and negative-listed words push it down.
		return totalScore;
	}

	/**
	 * Takes effect on the next judgeBySentence call.
	 */
	public void setWordTH(double wordTH)
	{
		this.wordTH=wordTH;
	}
	
	public void setCharTH(double charTH)
	{
		this.charTH=charTH;
	}
	
	/**
	 * When on, each sentence's words and score are also written to the output file.
	 */
	public void setDebugMode(boolean debug)
	{
		this.debug = debug;
	}
}
