import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

public class Memory extends Applet implements KeyListener, MouseListener {
	private URL codeBase;
	private MediaTracker mediaTracker;
	private Rectangle linkInterjeux;
	ResourceBundle bundle;
	Locale locale;
	String message;
	private Image bufImg; // image buffer
	private Graphics bufG; // graphics for the buffer image
	private static Random rnd=new Random();
	private Image imgBackground;
	private Image imgTitle;
	private int sW; // stones Width
	private int sH; // stones Height
	private int offX; // board offset
	private int offY;
	private int xMenu; // X for title/string menu 
	private int yMenu; // Y for title/string menu
	private int tryX;
	private int tryY;
	private int tryH; // try image height
	private int scoX;  
	private int scoY;
	private int scoW;
	private int maxLevel =0; // last level index
	private Rectangle recBoard;
	private int larg=7; // number of stones on a row
	private int haut=4; // number of rows
	private int numStones; // total stones
	private int nbDif;  // number of different stones
	private int maxTry;
	private Image[] imgNum;
	private Image[] imgStones;
	private int [] tabCoup; // a deck of N stones , with nbDif different stone number (1 to nbDif)
	private boolean[] isView; // is the n stone isView
	private int selectLvl;
	private int select1;
	private int select2;
	private int nbTry;
	private int nbShow;
	private int bestScore=0;
	private int score=0;
	private int level=-1;
	private boolean isPlaying=false;
	private boolean isSoundOn = false;
	private boolean isHelpShowing = false;
	
	int idxImg=1; // mediatracker image index 

	private void delay(long n) {
		try {
			Thread.sleep(n);
		}
		catch (Exception e) {
		}
	}

	private void goInterjeux() {
		try {
			getAppletContext().showDocument(
				new URL("http://www.games-site.example/php/refout.php3?name=Memory&url=" + getDocumentBase()),
				"_blank");
		} catch (Exception ex) {
		}
	}

	private Rectangle drawLink(Graphics gr, String label, int x, int y) {
		FontMetrics fm = gr.getFontMetrics();
		Rectangle _rec = fm.getStringBounds(label, gr).getBounds();
		// The bounds are moved so their top sits one text height above the baseline.
		_rec.setLocation(x, y - (int) _rec.getHeight());

		gr.setColor(new Color(0x101010));
		gr.drawString(label, x, y);
		int x2 = x + fm.stringWidth(label);
		y += fm.getDescent() - 1;
		gr.drawLine(x, y, x2, y);
		return _rec;
	}
	
	private Image loadImage(String filename) {
		// return the load image
		Image _img;
		_img=getImage(codeBase, filename);
        mediaTracker.addImage(_img, idxImg++);
		return _img;
	}
	
	/**
	 * Linear probe with wraparound, returning idx itself when that slot is free. It never returns
	 * while no slot is zero, so callers must leave at least one free slot.
	 */
	private int getNextFreeIdx(int idx) {
		// get the next free index in the tabCoup
		while (tabCoup[idx]!=0) {
			idx++;
			idx=idx % numStones;
		}
		return idx;
	}
	
	/**
	 * Expects tabCoup all zero. Each value 1..nbDif is placed twice, and 2*nbDif never exceeds
	 * numStones, so the probe always finds a slot. With an odd stone count one slot keeps 0 and
	 * draws the back image.
	 */
	private void schuffle() {
		int idx;
		for (int r=0;r<nbDif;r++) {
			idx=getNextFreeIdx( (int) Math.floor(Math.random() * numStones) );
			tabCoup[idx]=r+1;
			idx=getNextFreeIdx( (int) Math.floor(Math.random() * numStones) );
			tabCoup[idx]=r+1;
		}
	}
		
	private void initGame() {
		tabCoup=new int[numStones];
		isView=new boolean[numStones];
		for (int s=0;s<numStones;s++) {
			tabCoup[s]=0;
			isView[s]=false;
		}
		// bestScore is reset only here, and initGame runs only from init, so the best score
		// survives newGame.
		bestScore=0;
	}
	
	private void nextLevel() {
		// get the next level
		level++;
		// A maxLevel of 0 means one level. Past the last level, level is restored and the game
		// ends.
		if (level<=maxLevel) {
			for (int s=0;s<numStones;s++) {
				tabCoup[s]=0;
				isView[s]=false;
			}
			// schuffle the stone deck
			schuffle();
			selectLvl=0;
			select1=-1;
			select2=-1;
			nbShow=0;
			nbTry=0;
		} 
		else {
			level--;
			endGame();
		}
	}
	
	private void newGame() {
		score=0;
		// Starts at -1 so nextLevel lands on level 0.
		level=-1;
		nextLevel();
		isPlaying=true;
		repaint();
	}

	private void endGame() {
		isPlaying=false;
		if (score>bestScore) bestScore=score;
		repaint();
	}
	
	private void doSelect(int mx, int my) {
		int idx;
		Graphics gr=getGraphics();

		// mouseClicked calls this only for points inside recBoard, so idx stays below numStones.
		idx=mx+my*larg;  // index of the stone

		if (!isView[idx]) {
			switch(selectLvl) {
				case 0 :
					selectLvl++;
					select1=idx;
					showStone(gr,idx);
					break;
				case 1 :
					// A second click on the first stone is ignored, so a stone can never pair with
					// itself.
					if (idx != select1) {
						selectLvl++;
						select2=idx;
						showStone(gr,idx);
						// showTry
						nbTry++;
						showTry(gr,nbTry);
						if (tabCoup[select1] == tabCoup[select2]) {
							// pair found
							nbShow++;
							showAdvance(gr,nbShow);
							isView[select1]=true;
							isView[select2]=true;
							selectLvl=0;
							if (nbShow==nbDif) {
								endGame();
							}
						} 
						else {
							// no pair: show both stones a moment, then hide them again
							delay(1500);
							// delay sleeps the calling thread, so both faces stay drawn for 1.5 s
							// before being covered.
							showHideStone(gr,select1);
							showHideStone(gr,select2);
							selectLvl=0;
							select1=-1;
							select2=-1;
							// The try limit is checked only after a miss, so a pair found on the
							// last try keeps the game going and the next miss ends it.
							if (nbTry>=maxTry) {
								endGame();
							}
						}
					}
			}
		}
		gr.dispose();
	}

	public void mouseClicked(MouseEvent e) {
		if (linkInterjeux.contains(e.getPoint())) {
			goInterjeux();
		}
		else {
			if (isPlaying) {
				if (recBoard.contains(e.getPoint())) {
					doSelect((int)(e.getX()-recBoard.getX()) / sW, (int)(e.getY()-recBoard.getY()) / sH);
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}
	
	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}
	
	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (isPlaying) {
			switch (e.getKeyCode()) {
				// Sound
				case KeyEvent.VK_S :
					isSoundOn=!isSoundOn;
					break;
				case KeyEvent.VK_H :
					isHelpShowing=!isHelpShowing;
					repaint();
					break;
			}
		}
		else {
			switch (e.getKeyCode()) {
				// Start a new game
			case KeyEvent.VK_G :
			case KeyEvent.VK_SPACE :
				newGame();		
				break;
				// Sound
			case KeyEvent.VK_S :
				isSoundOn=!isSoundOn;
				break;
				// Help
			case KeyEvent.VK_H :
				isHelpShowing=!isHelpShowing;
				repaint();
				break;
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}
	
	
	public void showHelp(Graphics gr) {
		int iw=Integer.parseInt(bundle.getString("HelpWidth"));
		int ih=Integer.parseInt(bundle.getString("HelpHeight"));
		int il=Integer.parseInt(bundle.getString("HelpLines"));
		int iox=(getBounds().width-iw)/2;
		int ioy=(getBounds().height-ih-offY)/2+offY;
		
		// Parsed as a long because ARGB values above 7FFFFFFF overflow Integer.parseInt. The int
		// cast keeps the low 32 bits, and true keeps the alpha.
		gr.setColor(new Color((int)Long.parseLong(bundle.getString("HelpBackColor"),16),true));
		gr.fillRoundRect(iox, ioy,iw, ih, 10, 10);

		gr.setColor(new Color((int)Long.parseLong(bundle.getString("HelpForeColor"),16),true));
		for (int ii=0 ; ii<il ; ii++) {
			message = bundle.getString("HelpMsg"+ii+".str");
			gr.drawString(message, iox+10, ioy+16+(ii*16));
		}
		
	}
	
	/**
	 * With larg 7, idx 10 is column 3, row 1.
	 */
	protected void showStone(Graphics gr, int idx) {
		int ix=idx % larg; // je sais c'est du bricolage
		int iy=idx/larg;
		gr.drawImage(imgStones[tabCoup[idx]],offX+ix*sW, offY+iy*sH , this);
	}

	protected void showHideStone(Graphics gr, int idx) { 
		// show the hide stone
		int ix=idx % larg; // je sais c'est du bricolage
		int iy=idx/larg;
		gr.drawImage(imgStones[0],offX+ix*sW, offY+iy*sH , this);
	}

	protected void showTry(Graphics gr, int nb) {
		// show the nb number in digit
		int i;
		// Tally column: row r shows min(5, max(0, nb-5r)) marks. For nb=12, rows 0 and 1 show 5,
		// row 2 shows 2, and the rest show 0.
		for(int r=0; r<15; r++) {
			if (nb < (r+1)*5) {
				if (nb < r*5) {
					i=0;
					gr.drawImage(imgNum[i],tryX, tryY + (r*tryH), this);
				} 
				else {
					i=nb-(r*5);
					gr.drawImage(imgNum[i],tryX, tryY + (r*tryH), this);
				}
			}
			else {
				i=5;
				gr.drawImage(imgNum[i],tryX, tryY + (r*tryH), this);
			}
		}
	}

	protected void showAdvance(Graphics gr, int nb) {
		// show nb as three tally digits of up to five each
		int u,d,c;
		// imgNum holds only 0..5, so past 15 the last digit stays at 5. For nb=12: c=5, d=5, u=2.
		if (nb>10) {
			u=Math.min(nb-10,5);
			d=5;
			c=5;
		} else if (nb>5) {
			u = 0;
			d= nb-5;
			c=5;
		} else {
			u = 0;
			d = 0;
			c = nb;
		}
		gr.drawImage(imgNum[c],scoX+(0 * scoW), scoY, this);
		gr.drawImage(imgNum[d],scoX+(1 * scoW), scoY, this);
		gr.drawImage(imgNum[u],scoX+(2 * scoW), scoY, this);
	}
	
	public void paint(Graphics gr) {
		update(gr);
	}

	public void update(Graphics gr) {
		// Image playing area
		int i,ix,iy,f=0;
		Rectangle rec;
		rec = getBounds();

		// clear image (fill backgroung)
		bufG.setColor(new Color(0xffffff));
		bufG.fillRect(rec.x, rec.y, rec.width, rec.height);

		bufG.drawImage(imgTitle, 0,0 , this);
		
		// show cards on board
		for (iy=0 ; iy<haut ; iy++) {
			for (ix=0 ; ix<larg ; ix++) {
				i=ix+iy*larg;
				// Out of play every face is shown. In play only found pairs are shown, plus the
				// current selections drawn below.
				if ((isView[i])||(!isPlaying))
						f=tabCoup[i];
					else
						f=0;
				  bufG.drawImage(imgStones[f],offX+ix*sW, offY+iy*sH , this);
			}
		}
		
		if (select1>=0) {
			showStone(bufG,select1);
		}
		if (select2>=0) {
			showStone(bufG,select2);
		}

		showTry(bufG, nbTry);
		showAdvance(bufG, nbShow);
		
		// draw a grey string area at bottom 
		bufG.setColor(new Color(0xE0A0A0A0,true));
		bufG.fillRect(0,rec.height-20,rec.width,20);

		if (!isPlaying) {
			bufG.setColor(new Color(0x101010));
			message=bundle.getString("StartMsg.str");
			bufG.drawString(message, xMenu , rec.height-6);
		}
		
		if (isHelpShowing) {
			showHelp(bufG);
		}
		
		// Link to the web site
		String msg2 = "(c) www.games-site.example";
		// mouseClicked hit-tests these bounds, which are refreshed on every repaint.
		linkInterjeux = drawLink(bufG, msg2, rec.width - 130, rec.height - 6);

		// Everything is drawn into bufImg and copied in one step, so no half-drawn frame appears.
		// paint goes through update for the same reason.
		gr.drawImage(bufImg, 0, 0, this);
	}

	public String getAppletInfo() {
		return "Copyright (c) 2003 Jean Dupont \nhttp://www.games-site.example";
	}

	public void init() {
		codeBase=getCodeBase();
		mediaTracker =  new MediaTracker(this);
		
		String[] strParam = new String[3];
		strParam[0]=getParameter("language");
		strParam[1]=getParameter("country");
		strParam[2]=getParameter("variant");
		// Language defaults to "fr" and country to empty; the variant is used only when given.
		if (strParam[0]==null) strParam[0]="fr";
		if (strParam[1]==null) strParam[1]="";
		if (strParam[2]==null) 
			locale=new Locale(strParam[0],strParam[1]);
		else 
			locale=new Locale(strParam[0],strParam[1],strParam[2]);
			
		bundle=ResourceBundle.getBundle("Memory",locale);
		requestFocus();

		// Create a buffer image.
		bufImg = createImage(getWidth(), getHeight());
		bufG = bufImg.getGraphics();

		imgTitle = loadImage(getParameter("IMG_TITLE"));
		
		// Load stones images
		larg=Integer.parseInt(getParameter("larg"));
		haut=Integer.parseInt(getParameter("haut"));
		numStones=larg*haut;
		nbDif=numStones/2;		
		// Slot 0 is the back of a stone; 1..nbDif are the faces matching the tabCoup values.
		imgStones = new Image[nbDif+1];
		String imgstr=getParameter("img_stones");
			URL iu=null;
			for (int i=0; i<imgStones.length; i++) {
				try {
					iu =new URL(codeBase+imgstr+i+".jpg");
					imgStones[i] = getImage(iu);
					mediaTracker.addImage(imgStones[i], idxImg++);
				}
				catch (Exception e) {
					System.err.println("Error loading "+iu);
				}
		}

		imgNum=new Image[6];
		for (int i=0; i<imgNum.length; i++) {
			imgNum[i]=loadImage("num"+i+".gif");
		}

      try {
            // Stone and digit sizes are read below, and getWidth/getHeight return -1 until an
            // image has loaded, so every image must finish first.
            mediaTracker.waitForAll();
      } catch (InterruptedException ie) {
            System.err.println("Error while loading images." + ie);
      }

      // set up initial values
		offX= 0;
		offY= 60;
		xMenu=24;    // X for title/string menu
		
		sW=imgStones[0].getWidth(this);
		sH=imgStones[0].getHeight(this);
		tryX = offX + (sW * larg);
		tryY = offY;
		tryH = imgNum[0].getHeight(this);
		// Integer division, so 14 pairs reserve 2 digit widths.
		scoX = getWidth()-150-(imgNum[0].getWidth(this) * (nbDif/5));
		scoY = 20;
		scoW = imgNum[0].getWidth(this);
		recBoard=new Rectangle(offX,offY,sW * larg , sH * haut);

		// Counts the try rows that fit beside the board, at five tries per row. A 240 px board
		// with 16 px digits gives 15 rows and a maxTry of 75.
		maxTry=((sH * haut) / tryH) * 5;

		initGame();
		addKeyListener(this);
		addMouseListener(this);
		repaint();
		newGame();
	}

	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
		bufImg.flush();
	}

}
