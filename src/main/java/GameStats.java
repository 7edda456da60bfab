public final class GameStats
{

    public int dataJ;
    public int dataW;
    public int dataC;
    public int dataP;
    public int dataE;
    public int dataZ;
    public int dataV;
    public int dataB;
    public int dataI;
    public int dataM;
    public int dataA;
    public int dataU;
    public int dataX;
    public int dataBU;
    public int dataQ;
    public int dataEe;
    public int dataG;
    public int dataT;
    public int dataN;
    public int dataL;
    public int dataK;
    public int dataH;
    public int dataR;
    public int dataDU;
    public int dataAU;
    public int dataO;
    public int dataS;
    public int dataY;
    public int dataF;
    public int dataD;
    public int dataCU;
    public boolean flagA;
    public boolean flagB;
}
