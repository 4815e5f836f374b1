import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Vector;

public final class GraphicsParser {
    public double projection;
    public Vector primitives;             //only the primitives. no colors, styles, widths, titles.
    public Vector primitiveColors;        //per-primitive colors or shading name.
    public Vector primitiveStyles;        //per-primitive style.
    public Vector primitiveThicknesses;   //per-primitive thickness.
    public Vector primitiveTitles;        //per-primitive title.
    public Vector frameSizes;             //number of primitives in each animation frame
    public int primitiveCount;
    public int frameCount;
    public int frameSize;
    public PdVector[] viewBounds;
    public Color defaultColor;
    public double thickness = 0;
    public double[] orientation;
    public String lightModel;
    public Vector lightColors;
    public Vector lightDirections;
    public String title, style, shading;
    public String axesStyle, scaling, axesLabels[];
    public boolean animate = false;

    public Scene scene;
    public Base[] primitiveArray;
    public Base[][] animationFrames;
    public double transparency = -1;

    public GraphicsParser() {
    }

    public Vector parseGraphicsPrimitives(StreamTokenizer st, int dimensionality, Vector oldPrimitives) throws IOException
    {
        int parenLevel = 0;
        int i, faceIndex, curveIndex, type;
        int bracketLevel = 0;
        int pointIndex = 0;
        Base p = null;
        Face face = null;            //These Faces are temporary.
        Face curve = null;
        String text = "";
        Vector vertexList = new Vector();
        Vector faceList = new Vector();
        Vector curveList = new Vector();
        primitiveColors = new Vector();
        primitiveStyles = new Vector();
        primitiveThicknesses = new Vector();
        primitiveTitles = new Vector();
        lightColors = new Vector();
        lightDirections = new Vector();
        String symbol = null;
        double symbolSize = -1;
        double[][] viewRanges = null;

        do {
            //finished when have reached end of graphics primitive specification.
            type = st.nextToken();
            if (st.ttype == ')') {
                parenLevel--;
            } else if (st.ttype == '(') {
                parenLevel++;
            } else if (st.ttype == '[') {
                bracketLevel++;
            } else if (st.ttype == ']') {
                bracketLevel--;
                if (isAnimated()) {
                    frameCount++;
                    frameSizes.addElement(new Integer(frameSize));
                    frameSize = 0;
                }
            } else if (st.ttype == ',') {
                //ignore
            } else if (st.ttype == StreamTokenizer.TT_WORD) {
                //interesting value
                if ("POLYGONS".equalsIgnoreCase(st.sval)) {      //POLYGONS
                    type = st.nextToken();    //'('
                    pointIndex = 0;
                    while (st.ttype != ')') {
                        type = st.nextToken();   //coloring or list of POLYGON. Could be more than one list in the POLYGONS().
                        st.pushBack();
                        if (parsePrimitiveOption(st, primitiveCount) == true)
                            continue;   //consumed a primitive option.
                        if (st.ttype == '[') {  //'['
                            i = 0;
                            type = st.nextToken();      //'[' or POINT.
                            //read single list of POLYGON definition.
                            while (st.ttype != ']') { //']' end of POLYGON
                                vertexList.addElement(readPoint(st, dimensionality));
                                i++;
                                type = st.nextToken();
                            }
                            faceIndex = i;
                            face = new Face(faceIndex);
                            for (i = 0; i < faceIndex; i++)
                                face.setAt(i, pointIndex + i);
                            pointIndex += faceIndex;
                            faceList.addElement(face);
                        } else if ("Array".equalsIgnoreCase(st.sval)
                                                   || "hfarray".equalsIgnoreCase(st.sval)) { //Array of points
                            while ("Array".equalsIgnoreCase(st.sval))
                            {   //read one Array group of colors and grid points.
                                type = st.nextToken();   //'['
                                type = st.nextToken();   //value
                                parseNumberPair(st);     //ignored
                                type = st.nextToken();   //rows in Array
                                parseNumberPair(st);     //ignored
                                type = st.nextToken();   //'['
                                i = 0;
                                type = st.nextToken();
                                while (st.ttype != ']') {
                                    vertexList.addElement(readPoint(st, dimensionality));
                                    i++;
                                    type = st.nextToken();
                                }
                                type = st.nextToken(); //',' between color list and point list
                                while (st.ttype != ')') {
                                    text += skipValue(st);         //coloring
                                    type = st.nextToken();
                                }
                                faceIndex = i;
                                face = new Face(faceIndex);
                                for (i = 0; i < faceIndex; i++)
                                    face.setAt(i, pointIndex + i);
                                pointIndex += faceIndex;
                                faceList.addElement(face);
                            }
                        } else if (st.ttype != ',') {
                            text += skipValue(st);
                        }
                        type = st.nextToken();
                    } //end of '(' options for POLYGONS

                    if (faceList.size() != 0) {
                        p = new Base();
                        p.setType(33);
                        p.setDimension(dimensionality);
                        p.setPointCount(vertexList.size());
                        i = 0;
                        for (Enumeration en = vertexList.elements(); en.hasMoreElements(); )
                            p.setPoint(i++, (PdVector)en.nextElement());
                        vertexList.removeAllElements();
                        p.setSides(-1);
                        p.setFaceCount(faceList.size());
                        i = 0;
                        for (Enumeration en = faceList.elements(); en.hasMoreElements(); )
                            p.setFace(i++, (Face)en.nextElement());
                        faceList.removeAllElements();
                        addPrimitive(p);
                    }
                } else if ("CURVES".equalsIgnoreCase(st.sval)) { //CURVES
                    type = st.nextToken();    //'('
                    pointIndex = 0;
                    while (st.ttype != ')') {
                        type = st.nextToken();   //coloring or first of list of points. Could be more than one list in the CURVES().
                        st.pushBack();
                        if (parsePrimitiveOption(st, primitiveCount) == true)
                            continue;   //consumed a primitive option.
                        if (st.ttype == '[') {  //'['
                            i = 0;
                            type = st.nextToken();      //'[' or POINT.
                            //read single list of CURVE definition.
                            while (st.ttype != ']') { //']' end of CURVE
                                vertexList.addElement(readPoint(st, dimensionality));
                                i++;
                                type = st.nextToken();
                            }
                            curveIndex = i;
                            curve = new Face(curveIndex);
                            for (i = 0; i < curveIndex; i++)
                                curve.setAt(i, pointIndex + i);
                            pointIndex += curveIndex;
                            curveList.addElement(curve);
                        } else if ("Array".equalsIgnoreCase(st.sval)) //Array of points
                        {   //read one Array group of colors and grid points.
                            type = st.nextToken();   //'['
                            type = st.nextToken();   //value
                            parseNumberPair(st);     //ignored
                            type = st.nextToken();   //rows in Array
                            parseNumberPair(st);     //ignored
                            type = st.nextToken();   //'['
                            i = 0;
                            type = st.nextToken();
                            while (st.ttype != ']') {
                                vertexList.addElement(readPoint(st, dimensionality));
                                i++;
                                type = st.nextToken();
                            }
                            type = st.nextToken(); //',' between color list and point list
                            while (st.ttype != ')') {
                                text += skipValue(st);
                                type = st.nextToken();
                            }
                            curveIndex = i;
                            curve = new Face(curveIndex);
                            for (i = 0; i < curveIndex; i++)
                                curve.setAt(i, pointIndex + i);
                            pointIndex += curveIndex;
                            curveList.addElement(curve);
                        } else
                            text += skipValue(st);
                        type = st.nextToken();
                    } //end of '(' options for CURVES.

                    p = new Base();
                    p.setType(32);
                    p.setDimension(dimensionality);
                    p.setPointCount(vertexList.size());
                    i = 0;
                    for (Enumeration en = vertexList.elements(); en.hasMoreElements(); )
                        p.setPoint(i++, (PdVector)en.nextElement());
                    vertexList.removeAllElements();
                    p.setCurveSides(-1);
                    p.setCurveCount(curveList.size());
                    i = 0;
                    for (Enumeration en = curveList.elements(); en.hasMoreElements(); )
                        p.setCurve(i++, (Face)en.nextElement());
                    curveList.removeAllElements();
                    addPrimitive(p);
                } else if ("POINTS".equalsIgnoreCase(st.sval)) { //PointSet
                    type = st.nextToken();    //'('
                    while (st.ttype != ')') {
                        type = st.nextToken();
                        st.pushBack();
                        if (parsePrimitiveOption(st, primitiveCount) == true)
                            continue;   //consumed a primitive option.
                        if (st.ttype == '[')
                            vertexList.addElement(readPoint(st, dimensionality));
                        else
                            text += skipValue(st);
                        type = st.nextToken();
                    }

                    p = new Base();
                    p.setType(30);
                    p.setDimension(dimensionality);
                    p.setPointCount(vertexList.size());
                    i = 0;
                    for (Enumeration en = vertexList.elements(); en.hasMoreElements(); )
                        p.setPoint(i++, (PdVector)en.nextElement());
                    vertexList.removeAllElements();
                    addPrimitive(p);
                } else if ("TEXT".equalsIgnoreCase(st.sval)) {
                    type = st.nextToken();   //'('
                    VectorBase text_pt = null;           //the xyz value of the text location.
                    String label = null;
                    int horizontalAlign = 1;
                    int verticalAlign = 1;
                    Color textColor;

                    while (st.ttype != ')') {
                        type = st.nextToken();
                        st.pushBack();
                        if (parsePrimitiveOption(st, primitiveCount) == true)
                            continue;   //consumed a primitive option.
                        if (st.ttype == '[') {
                            text_pt = readPoint(st, dimensionality);
                            vertexList.addElement(text_pt);
                            type = st.nextToken();    //','
                            type = st.nextToken();
                            if (type == StreamTokenizer.TT_WORD
                                    || st.ttype == '\"' || st.ttype == '\'' || st.ttype == '`') {
                                label = st.sval;
                                text_pt.setName(label);
                            }
                        } else if (st.ttype == '\"' || st.ttype == '\'' || st.ttype == '`') {
                            type = st.nextToken();
                            if (text_pt != null)
                                text_pt.setName(st.sval);
                        } else if (st.ttype == StreamTokenizer.TT_WORD && st.sval.startsWith("ALIGN")) { //centered, left, right.
                            type = st.nextToken();
                            if (st.sval.equalsIgnoreCase("ALIGNABOVE")) {
                                verticalAlign = 0;
                            } else if (st.sval.equalsIgnoreCase("ALIGNBELOW")) {
                                verticalAlign = 2;
                            } else if (st.sval.equalsIgnoreCase("ALIGNLEFT")) {
                                horizontalAlign = 2;
                            } else if (st.sval.equalsIgnoreCase("ALIGNRIGHT")) {
                                horizontalAlign = 0;
                            }
                        } else {
                            text += skipValue(st);
                        }
                        type = st.nextToken();
                    }

                    p = new Base();
                    p.setType(30);
                    p.setDimension(dimensionality);
                    p.setPointCount(vertexList.size());
                    i = 0;
                    for (Enumeration en = vertexList.elements(); en.hasMoreElements(); )
                        p.setPoint(i++, (PdVector)en.nextElement());
                    vertexList.removeAllElements();
                    if (label != null) {  //text has been found
                        p.setName(label);
                        if (primitiveTitles.elementAt(primitiveCount) == null)    //kept as the name, unless TITLE gives one
                            primitiveTitles.setElementAt(label, primitiveCount);
                        p.setTextAlign(0, 4, 4, horizontalAlign, verticalAlign, 3);
                        if (primitiveColors.size() > primitiveCount) {
                            Object object = primitiveColors.elementAt(primitiveCount);
                            textColor = null;
                            if (object != null) {
                                if (object instanceof Color[]) {
                                    Object[] objects = (Object[])object;
                                    if (objects.length == 1)
                                        textColor = (Color)objects[0];
                                }
                            }
                            if (textColor != null) {
                                p.setColorAt(5, textColor);
                                p.setColorAt(0, textColor);
                            }
                        }
                    }
                    p.showNames(true);
                    p.setPointSize(0);
                    addPrimitive(p);
                } else if ("GRID".equalsIgnoreCase(st.sval)) {  //ElementSet DoubleArray grid
                    type = st.nextToken();  //'('.

                    int numGridLines = 0, numVlines = 0;
                    double xmin = 0, xmax = 0, ymin = 0, ymax = 0;
                    while (st.ttype != ')') {
                        type = st.nextToken();   //value in options list
                        st.pushBack();
                        if (parsePrimitiveOption(st, primitiveCount) == true)
                            continue;   //consumed a primitive option.
                        if (st.ttype == StreamTokenizer.TT_NUMBER)  //x range, then y range
                        {
                            double[] pairRange = parseNumberPair(st);
                            xmin = pairRange[0];
                            xmax = pairRange[1];
                            type = st.nextToken();
                            pairRange = parseNumberPair(st);
                            ymin = pairRange[0];
                            ymax = pairRange[1];
                        } else if ("Array".equalsIgnoreCase(st.sval) //next token is Array (
                                                   || "hfarray".equalsIgnoreCase(st.sval)) //next token is Array (
                        {
                            type = st.nextToken(); //(
                            type = st.nextToken(); //value domain
                            parseNumberPair(st);
                            type = st.nextToken();           //rows in Array
                            parseNumberPair(st);
                            type = st.nextToken();           //[ of Array
                            int[] rc = parseDoubleGrid(st, vertexList);
                            if (rc != null) {
                                numGridLines = rc[0];
                                numVlines = rc[1];
                            }
                            type = st.nextToken();           //unused ','
                            while (st.ttype != ')') {
                                text += skipValue(st);
                                type = st.nextToken();
                            }
                        } else if (st.ttype == '[') {  //colors or values.
                            int[] rc = parseDoubleGrid(st, vertexList);
                            if (rc != null) {
                                numGridLines = rc[0];
                                numVlines = rc[1];
                            }
                        } else {
                            text += skipValue(st);
                        }
                        type = st.nextToken();  //either close or value.
                    } //ENDOF Grid()

                    if (numGridLines == 0 || numVlines == 0)
                        continue;  //bad data.

                    //
                    //  Construct Grid Primitive
                    //
                    i = 0;
                    p = new Base();
                    p.setType(33);
                    p.setDimension(3); //always 3, whatever the dimensionality
                    p.setPointCount(numGridLines * numVlines);

                    double dx = (xmax - xmin) / (numGridLines - 1);
                    double dy = (ymax - ymin) / (numVlines - 1);
                    for (int x = 0; x < numGridLines; x++) {
                        for (int y = 0; y < numVlines; y++) {
                            Double value = (Double)vertexList.elementAt(i);
                            p.getPoint(i++).set(xmin + x * dx, ymin + y * dy, value.doubleValue());
                        }
                    }
                    vertexList.removeAllElements();
                    p.setSides(4);                       //4-quadrilaterals
                    p.setFaceCount((numGridLines - 1) * (numVlines - 1)); //elements to build
                    p.buildFaces();                    //reserve face space.
                    faceIndex = 0;
                    Face[] faces = p.getFaceNeighbors();
                    for (int x = 0; x < numGridLines - 1; x++) {
                        for (int y = 0; y < numVlines - 1; y++) {
                            if (x < numGridLines - 2)   //not at end
                                faces[faceIndex].values[0] = faceIndex + numVlines - 1;
                            if (y < numVlines - 2)      //not at end
                                faces[faceIndex].values[1] = faceIndex + 1;
                            if (x > 0)     //not at start
                                faces[faceIndex].values[2] = faceIndex - numVlines + 1;
                            if (y > 0)        //not at start
                                faces[faceIndex].values[3] = faceIndex - 1;
                            i = x * numVlines + y;
                            p.getFace(faceIndex++).set(i, i + numVlines, i + numVlines + 1, i + 1);
                        }//built the faces and neighbor table
                    }

                    if (primitiveTitles.elementAt(primitiveCount) == null)
                        primitiveTitles.setElementAt("Grid[" + primitiveCount + "]", primitiveCount);
                    addPrimitive(p);
                } //ENDOF GRID
                else if ("MESH".equalsIgnoreCase(st.sval)) { //ElementSet DoubleArray
                    type = st.nextToken();    //'('
                    int numHlines = 0, numVlines = 0;

                    while (st.ttype != ')') {
                        type = st.nextToken();	    //coloring or grid points.
                        st.pushBack();
                        if (parsePrimitiveOption(st, primitiveCount) == true)
                            continue;   //consumed a primitive option.
                        if ("Array".equalsIgnoreCase(st.sval)
                                                   || "hfarray".equalsIgnoreCase(st.sval)) //next token is Array (
                        {   //sequence past "Array("
                            type = st.nextToken();
                            type = st.nextToken();           //(
                            parseNumberPair(st);
                            type = st.nextToken();           //rows in Array
                            parseNumberPair(st);             //unused
                            type = st.nextToken();
                            parseNumberPair(st);             //unused
                            type = st.nextToken();           //[ of Array
                            int[] rc = parseMeshData(st, vertexList, dimensionality);
                            if (rc != null) {
                                numHlines = rc[0];
                                numVlines = rc[1];
                            }
                            type = st.nextToken();           //unused ','
                            while (st.ttype != ')') {
                                text += skipValue(st);
                                type = st.nextToken();
                            }
                        } else if (st.ttype == '[') {
                            int[] rc = parseMeshData(st, vertexList, dimensionality);
                            if (rc != null) {
                                numHlines = rc[0];
                                numVlines = rc[1];
                            }
                        } else
                            text += skipValue(st);
                        type = st.nextToken();
                    } //end of '(' options for MESH.

                    if (numHlines == 0 || numVlines == 0)
                        continue;  //bad data.

                    p = new Base();
                    p.setType(33);
                    p.setDimension(dimensionality);
                    p.setPointCount(vertexList.size());
                    i = 0;
                    for (Enumeration en = vertexList.elements(); en.hasMoreElements() == true; )
                        p.setPoint(i++, (PdVector)en.nextElement());
                    vertexList.removeAllElements();
                    p.setSides(4);                       //4-quadrilaterals
                    p.setFaceCount((numHlines - 1) * (numVlines - 1)); //elements to build
                    p.buildFaces();                    //reserve face space.
                    faceIndex = 0;
                    Face[] faces = p.getFaceNeighbors();
                    for (int x = 0; x < numHlines - 1; x++) {
                        for (int y = 0; y < numVlines - 1; y++) {
                            if (x < numHlines - 2)   //not at end
                                faces[faceIndex].values[0] = faceIndex + numVlines - 1;
                            if (y < numVlines - 2)      //not at end
                                faces[faceIndex].values[1] = faceIndex + 1;
                            if (x > 0)     //not at start
                                faces[faceIndex].values[2] = faceIndex - numVlines + 1;
                            if (y > 0)        //not at start
                                faces[faceIndex].values[3] = faceIndex - 1;
                            i = x * numVlines + y;
                            p.getFace(faceIndex++).set(i, i + numVlines, i + numVlines + 1, i + 1);
                        } //built the faces and neighbor table.
                    }

                    if (primitiveTitles.elementAt(primitiveCount) == null)
                        primitiveTitles.setElementAt("Mesh[" + primitiveCount + "]", primitiveCount);
                    addPrimitive(p);
                } //ENDOF MESH
                else if ("ISOSURFACE".equalsIgnoreCase(st.sval)) { //skipped
                    st.pushBack();
                    text += skipValue(st);
                }
                else if ("ANIMATE".equalsIgnoreCase(st.sval))
                {
                    animate = true;
                    frameSizes = new Vector();
                } else if ("AXESLABELS".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    axesLabels = parseAxesLabels(st);
                } else if ("AXESSTYLE".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    axesStyle = readKeywordValue(st, "AXESSTYLE");
                } else if ("COLOR".equalsIgnoreCase(st.sval)
                                           || "COLOUR".equalsIgnoreCase(st.sval)) //default color or shading.
                {
                    st.pushBack();
                    Color[] options = parseColors(st, -1);
                    if (options != null && options.length == 1)
                        defaultColor = options[0];
                    //colorOrShading has been consumed.
                } else if ("LIGHT".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    parseLight(st, lightColors, lightDirections);
                } else if ("LIGHTMODEL".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    lightModel = readKeywordValue(st, "LIGHTMODEL");
                } else if ("ORIENTATION".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    orientation = parseOrientation(st);
                } else if ("PROJECTION".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    projection = parseProjection(st);
                } else if ("SCALING".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    scaling = readKeywordValue(st, "SCALING");
                } else if ("SHADING".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    shading = readKeywordValue(st, "SHADING");
                } else if ("STYLE".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    style = readKeywordValue(st, "STYLE");
                } else if ("SYMBOL".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    symbol = readKeywordValue(st, "SYMBOL");
                    symbolSize = NumberParser.readNumber(st);
                    type = st.nextToken();
                    //symbol size later sets the point size.
                } else if ("THICKNESS".equalsIgnoreCase(st.sval)) {
                    type = st.nextToken();
                    thickness = NumberParser.readNumber(st);
                    type = st.nextToken();
                } else if ("TITLE".equalsIgnoreCase(st.sval)) {
                    type = st.nextToken();
                    title = readText(st);
                    type = st.nextToken();
                } else if ("TITLEFONT".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    readKeywordValue(st, "TITLEFONT");
                } else if ("TRANSPARENCY".equalsIgnoreCase(st.sval)) {
                    type = st.nextToken();
                    transparency = NumberParser.readNumber(st);
                    type = st.nextToken();
                } else if ("VIEW".equalsIgnoreCase(st.sval)) {
                    st.pushBack();
                    viewRanges = parseViewBounds(st);
                } else {
                    st.pushBack();
                    text += skipValue(st);
                }
            } else {
                throw new IOException("Graphics primitive identifyer expected");
            }
        } while (parenLevel > 0);

        //now should have the accumulated values collected as we read information.
        int nPrimitives = oldPrimitives.size();
        boolean shadeFlag = (shading == null) ? false : true;
        PdVector[] globalBounds = null;   //prepare to shade the geometry.
        if (shadeFlag) {
            globalBounds = PdVector.ensureArray(null, 2, 3);
            globalBounds[0].fill(Double.MAX_VALUE);
            globalBounds[1].fill(Double.NEGATIVE_INFINITY);
            int goodObjectCount = 0;
            for (int index = 0; index < nPrimitives; index++) {
                Base primitive = (Base)oldPrimitives.elementAt(index);
                if (primitive == null)
                    continue;
                PdVector[] primitiveBounds = primitive.getBounds();
                if (primitiveBounds == null)
                    continue;
                globalBounds[0].minWith(primitiveBounds[0]);
                globalBounds[1].maxWith(primitiveBounds[1]);
                goodObjectCount++;
            }
            if (goodObjectCount == 0)
                shadeFlag = false;
        }

        for (int index = 0; index < nPrimitives; index++) { //apply the collected modifiers.
            Base primitive = (Base)oldPrimitives.elementAt(index);
            if (primitive == null)
                continue;
            text = (String)primitiveTitles.elementAt(index);
            if (text == null ||
                        (!text.startsWith("Mesh") && !text.startsWith("Grid"))) //prefer previous name
            {
                if (text != null)
                    primitive.setCustomName(true);
                else if (title != null && nPrimitives == 1)  //use global title for a single primitive
                    text = title;
                else if (primitive.getType() == 33) //called ElementSet
                    text = "ElementSet[" + index + "]";
                else if (primitive.getType() == 32)
                    text = "PolygonSet[" + index + "]";
                else if (primitive.getType() == 31)
                    text = "Polygon[" + index + "]";
                else if (primitive.getType() == 30)
                    text = "PointSet[" + index + "]";
                else
                    text = "Geometry[" + index + "]";
            }
            primitive.setName(text);
            Color[] colors = null;
            Color color = null;
            String shadingPreference = null;

            Object c = primitiveColors.elementAt(index);
            if (c != null) {
                if (c instanceof String)
                    shadingPreference = (String)c;
                else {
                    colors = (Color[])c;
                    if (colors.length == 1)
                        color = colors[0];
                }
            } else
                color = defaultColor;

            if (shadingPreference == null && shadeFlag == true && primitive.getDimension() == 3)
                shadingPreference = shading;  //global shading.

            if (colors != null && colors.length > 1) {
                if (primitive.getType() == 33)
                {   //uses either vertex or face colors.
                    if (colors.length == primitive.getVertexCount()) {
                        primitive.setVertexColors(colors);
                        primitive.setVertexColorsUsed(true);
                        primitive.setVertexShading(true);
                        primitive.setShadedFlag(true);
                    } else if (colors.length == primitive.getFaceCount()) {
                        primitive.setFaceColors(colors);
                        primitive.setShadedFlag(true);
                    }
                } else if (primitive.getType() == 32)
                {
                    primitive.setLineColors(colors);
                    primitive.setCurveShading(true);
                } else if (primitive.getType() == 31) //uses edge colors
                {
                    primitive.setLineColors(colors);
                    primitive.setPolygonShading(true);
                } else if (primitive.getType() == 30) //points uses vertex colors to color points.
                {
                    primitive.setVertexColors(colors);
                    primitive.setVertexColorsUsed(true); //color each point the vertex color.
                }
            } else if (color != null) {
                if (primitive.getType() == 33)
                    primitive.setFaceColor(color);
                else if (primitive.getType() == 32)
                    primitive.setPolygonColor(color);
                else if (primitive.getType() == 31) //uses edge colors
                    primitive.setEdgeColor(color);
                else if (primitive.getType() == 30)
                    primitive.setPointColor(color);
            } else if (shadingPreference != null) {
                primitive.setLit(true);
                if (primitive.getType() == 33) {
                    if (shadingPreference.equalsIgnoreCase("NONE")) {
                        primitive.setFaceColor(Color.white);
                        primitive.setLit(false);
                    } else if (shadingPreference.equalsIgnoreCase("XYZ")
                                               || shadingPreference.equalsIgnoreCase("XYZSHADING")) {
                        applyHeatColorsIndexed(primitive, 3, globalBounds);
                        primitive.setShadedFlag(true);
                    } else if (shadingPreference.equalsIgnoreCase("XY")
                                               || shadingPreference.equalsIgnoreCase("XYSHADING")) {
                        applyHeatColorsIndexed(primitive, 2, globalBounds);
                        primitive.setShadedFlag(true);
                    } else if (shadingPreference.equalsIgnoreCase("Z")
                                               || shadingPreference.equalsIgnoreCase("ZSHADING")) {
                        applyColorRampIndexed(primitive, Color.blue, Color.red, globalBounds);
                        primitive.setShadedFlag(true);
                    } else if (shadingPreference.equalsIgnoreCase("ZHUE")) {
                        applyHueColorsIndexed(primitive, globalBounds);
                        primitive.setShadedFlag(true);
                    } else if (shadingPreference.equalsIgnoreCase("ZGREYSCALE")
                                               || shadingPreference.equalsIgnoreCase("ZGRAYSCALE")) {
                        applyColorRampIndexed(primitive, Color.black, Color.white, globalBounds);
                        primitive.setShadedFlag(true);
                    }
                } else if (primitive.getType() == 32) {
                    if (shadingPreference == null || shadingPreference.equalsIgnoreCase("NONE")) {
                        primitive.setPolygonColor(Color.black);
                        primitive.setLit(false);
                    } else if (shadingPreference.equalsIgnoreCase("XYZ")
                                               || shadingPreference.equalsIgnoreCase("XYZSHADING")) {
                        applyMultiColorIndexed(primitive, 3, globalBounds);
                        primitive.setCurveShading(true);
                        applyMultiColor(primitive, 3, globalBounds);
                        primitive.setVertexShading(true);
                    } else if (shadingPreference.equalsIgnoreCase("XY")
                                               || shadingPreference.equalsIgnoreCase("XYSHADING")) {
                        applyMultiColorIndexed(primitive, 2, globalBounds);
                        primitive.setCurveShading(true);
                        applyMultiColor(primitive, 2, globalBounds);
                        primitive.setVertexShading(true);
                    } else if (shadingPreference.equalsIgnoreCase("Z")
                                               || shadingPreference.equalsIgnoreCase("ZSHADING")) {
                        applyGradientIndexed(primitive, Color.blue, Color.red, globalBounds);
                        primitive.setCurveShading(true);
                        applyColorRamp(primitive, Color.blue, Color.red, globalBounds);
                        primitive.setVertexShading(true);
                    } else if (shadingPreference.equalsIgnoreCase("ZHUE")) {
                        applyHueRampIndexed(primitive, globalBounds);
                        primitive.setCurveShading(true);
                        applyHueColors(primitive, globalBounds);
                        primitive.setVertexShading(true);
                    } else if (shadingPreference.equalsIgnoreCase("ZGREYSCALE")
                                               || shadingPreference.equalsIgnoreCase("ZGRAYSCALE")) {
                        applyGradientIndexed(primitive, Color.black, Color.white, globalBounds); //for curve shading
                        primitive.setCurveShading(true);
                        applyColorRamp(primitive, Color.black, Color.white, globalBounds);
                        primitive.setVertexShading(true);
                    }

                } else if (primitive.getType() == 31) {
                    applyMultiColorMidpoints(primitive, 3, globalBounds);
                    primitive.setPolygonShading(true);
                } else if (primitive.getType() == 30) {
                    if (shadingPreference == null || shadingPreference.equalsIgnoreCase("NONE")) {
                        primitive.setLit(false);
                    } else if (shadingPreference.equalsIgnoreCase("XYZ")
                                               || shadingPreference.equalsIgnoreCase("XYZSHADING")) {
                        applyMultiColor(primitive, 3, globalBounds);
                        primitive.setVertexShading(true);
                    } else if (shadingPreference.equalsIgnoreCase("XY")
                                               || shadingPreference.equalsIgnoreCase("XYSHADING")) {
                        applyMultiColor(primitive, 2, globalBounds);
                        primitive.setVertexShading(true);
                    } else if (shadingPreference.equalsIgnoreCase("Z")
                                               || shadingPreference.equalsIgnoreCase("ZSHADING")) {
                        applyColorRamp(primitive, Color.blue, Color.red, globalBounds);
                        primitive.setVertexShading(true);
                    } else if (shadingPreference.equalsIgnoreCase("ZHUE")) {
                        applyHueColors(primitive, globalBounds);
                        primitive.setVertexShading(true);
                    } else if (shadingPreference.equalsIgnoreCase("ZGREYSCALE")
                                               || shadingPreference.equalsIgnoreCase("ZGRAYSCALE")) {
                        applyColorRamp(primitive, Color.black, Color.white, globalBounds);
                        primitive.setVertexShading(true);
                    }
                }
            }

            text = (String)primitiveStyles.elementAt(index);
            if (text == null)
                text = style;                       //else use global style.
            if (primitive.getType() == 33) {
                primitive.setFacesVisible(true);
                primitive.setGridVisible(true);
                primitive.setPointsVisible(false);
                if (text != null && (text.equalsIgnoreCase("PATCH") || text.equalsIgnoreCase("PATCHCONTOUR"))) {
                    primitive.setPointsVisible(false);
                } else if (text != null && text.equalsIgnoreCase("HIDDEN")) {
                    primitive.setFaceColor(Color.white);
                    primitive.setPointsVisible(false);
                    if (color != null)
                        primitive.setEdgeColor(color);
                } else if (text != null && text.equalsIgnoreCase("PATCHNOGRID")) {
                    primitive.setGridVisible(false);
                } else if (text != null && (text.equalsIgnoreCase("LINE") || text.equalsIgnoreCase("WIREFRAME")
                                                       || text.equalsIgnoreCase("CONTOUR"))) {
                    primitive.setFacesVisible(false);
                    if (color != null)
                        primitive.setEdgeColor(color);
                } else if (text != null && text.equalsIgnoreCase("POINT")) {
                    primitive.setFacesVisible(false);
                    primitive.setGridVisible(false);
                    primitive.setPointsVisible(true);
                    if (color != null)
                        primitive.setPointColor(color);
                }
            } else if (primitive.getType() == 32) { //several modes.
                primitive.setOutlineVisible(true);
                primitive.setPointsVisible(false);
                if (text == null || text.equalsIgnoreCase("LINE"))
                    ;    //line is default mode.
                else if (text.equalsIgnoreCase("POINT")) {
                    primitive.setOutlineVisible(false);
                    primitive.setPointsVisible(true);
                    if (color != null)
                        primitive.setPointColor(color);
                }
            } else if (primitive.getType() == 31)
            {
                primitive.setOutlineVisible(true);
                primitive.setPointsVisible(false);
                if (text == null || text.equalsIgnoreCase("LINE"))
                    ;    //nothing
                else if (text.equalsIgnoreCase("POINT")) {
                    primitive.setOutlineVisible(false);
                    primitive.setPointsVisible(true);
                    if (color != null)
                        primitive.setPointColor(color);
                }
            } else if (primitive.getType() == 30)             //points pattern
            {
                primitive.setPointsVisible(true);
                if (text == null || text.equalsIgnoreCase("POINT"))
                    ;                                             //nothing
                else
                    primitive.setPointsVisible(false);
            }

            if (symbol != null && symbolSize != -1) {
                primitive.setPointSize(symbolSize / 3 + 1);
            }
            double value;
            Double doubleValue = (Double)primitiveThicknesses.elementAt(index);
            value = thickness;
            if (doubleValue != null)
                value = doubleValue.doubleValue();
            if (value > 0) {  //use the per-primitive or global thickness.
                if (primitive.getType() == 33)
                    primitive.setThickness(value);
                else if (primitive.getType() == 32)
                    primitive.setLineWidth(value);
                else if (primitive.getType() == 31)
                    primitive.setThickness(value);
                else if (primitive.getType() == 30)
                    primitive.setPointSize(value);
            }
        }

        if (viewRanges != null) {
            viewBounds = PdVector.ensureArray(null, 3, 2);
            for (i = 0; i < 3; i++)
                viewBounds[i].set(Double.NEGATIVE_INFINITY, Double.MAX_VALUE);
            int nd = viewRanges.length;
            if (nd != 1)
            {
                for (i = 0; i < nd; i++)
                    if (viewRanges[i] != null)
                        viewBounds[i].set(viewRanges[i][0], viewRanges[i][1]);
                return oldPrimitives;
            }
            if (viewRanges[0] != null)  //a single range applies to the z axis
                viewBounds[2].set(viewRanges[0][0], viewRanges[0][1]);
        }

        return oldPrimitives;
    }

    private Color[] parseColors(StreamTokenizer st, int primitiveIndex) throws IOException {
        int type = st.nextToken();    //'('
        type = st.nextToken();    //rgb or hsv
        type = st.nextToken();    //'('

        if (st.sval == null) {
            st.pushBack();
            st.pushBack();
            st.pushBack();
            skipValue(st);
            return null;
        }

        Color c;
        Color[] colors;
        Vector v = new Vector();

        if (st.sval.equalsIgnoreCase("RGB")) {
            int size;
            type = st.nextToken();   //(
            ColorControl dc = new ColorControl();
            dc.resize(3);
            type = st.nextToken();         //red value, rgb or alias.
            st.pushBack();
            if (st.sval != null && st.sval.equalsIgnoreCase("Array"))
            {   //read one Array group of colors.
                colors = parseRgbArray(st, 1);
                for (int i = 0; i < colors.length; i++)
                    v.addElement(colors[i]);
                type = st.nextToken();
            } else if (st.ttype == StreamTokenizer.TT_NUMBER) {
                size = 3;
                for (int i = 0; i < size; i++) {              //rgb colors expected
                    dc.setAt(i, NumberParser.readNumber(st));
                    type = st.nextToken(); //, between numbers or )
                }
                if (st.ttype == ',') {
                    v.addElement(dc.toColor());  //first primitiveColor
                    while (st.ttype != ')') {
                        for (int i = 0; i < size; i++) {              //rgb colors
                            dc.setAt(i, NumberParser.readNumber(st));
                            type = st.nextToken(); //, between numbers or )
                        }
                        v.addElement(dc.toColor());
                    }
                } else
                    v.addElement(dc.toColor());
            }
        } else if (st.sval.equalsIgnoreCase("HUE")) {
            type = st.nextToken();         //value of hue (0-1)
            c = ColorControl.fromHsb(((int)(255 * NumberParser.readNumber(st))), 0xff, 0xff);
            type = st.nextToken(); //, between numbers or )
            v.addElement(c);  //first primitiveColor
            if (st.ttype == ',') {
                while (st.ttype != ')') {
                    c = ColorControl.fromHsb(((int)(255 * NumberParser.readNumber(st))), 0xff, 0xff);
                    type = st.nextToken();
                    v.addElement(c);
                }
            }
        } else if (st.sval.equalsIgnoreCase("NONE") || st.sval.equalsIgnoreCase("XYZ")
                                   || st.sval.equalsIgnoreCase("XY") || st.sval.equalsIgnoreCase("Z")
                                   || st.sval.equalsIgnoreCase("ZGREYSCALE")
                                   || st.sval.equalsIgnoreCase("ZGRAYSCALE")
                                   || st.sval.equalsIgnoreCase("ZHUE")
                                   || st.sval.equalsIgnoreCase("XYZSHADING")
                                   || st.sval.equalsIgnoreCase("XYSHADING")
                                   || st.sval.equalsIgnoreCase("ZSHADING")) {
            //copy the sval as graphics modifier.
            if (primitiveIndex == -1)
                shading = st.sval;
            else
                primitiveColors.setElementAt(st.sval, primitiveIndex);
            type = st.nextToken();
            return null;
        }
        int size = v.size();

        if (size == 0)
            return null;
        colors = new Color[size];
        for (int i = 0; i < size; i++)
            colors[i] = (Color)v.elementAt(i);

        return colors;
    }

    private double parseProjection(StreamTokenizer st) throws IOException {
        int type = st.nextToken();    //'('
        type = st.nextToken();
        type = st.nextToken();

        double projectionValue = 1;
        if (st.ttype == StreamTokenizer.TT_NUMBER) {
            st.pushBack();
            projectionValue = NumberParser.readNumber(st);
        } else if (st.sval == null) {
            return 1;
        }
        else if (st.sval.equalsIgnoreCase("ORTHOGONAL"))
            projectionValue = 1;
        else if (st.sval.equalsIgnoreCase("NORMAL"))
            projectionValue = .5;
        else if (st.sval.equalsIgnoreCase("FISHEYE"))
            projectionValue = 0;
        type = st.nextToken();
        if (st.ttype == ',') {
            orientation = new double[2];
            orientation[0] = projectionValue;
            orientation[1] = NumberParser.readNumber(st);
            type = st.nextToken();
            projectionValue = NumberParser.readNumber(st);
            type = st.nextToken();
        }
        return projectionValue;
    }

    public static double[] parseOrientation(StreamTokenizer st) throws IOException
    {
        int type = st.nextToken();    //'('
        type = st.nextToken();

        double[] angles = new double[2];
        angles[0] = NumberParser.readNumber(st); //theta
        type = st.nextToken();            //","
        angles[1] = NumberParser.readNumber(st); //phi
        type = st.nextToken();
        return angles;
    }

    //converts spherical angles (degree input) to a point on the unit sphere, y being the polar axis.
    public static PdVector sphericalToPoint(double theta, double phi)
    {
        theta *= Math.PI/180;
        phi *= Math.PI/180;
        return new PdVector(Math.sin(phi) * Math.sin(theta), Math.cos(theta), Math.cos(phi) * Math.sin(theta));
    }

    //converts spherical coordinates (degree input) to Cartesian on the unit sphere.
    public static PdVector polarToPoint(double theta, double phi)
    {
        theta *= Math.PI/180;
        phi *= Math.PI/180;
        return new PdVector(Math.cos(theta) * Math.sin(phi), Math.sin(theta) * Math.sin(phi), Math.cos(phi));
    }

    public boolean isAnimated()
    {
        return animate;
    }

    public static int[] parseMeshData(StreamTokenizer st, Vector vertexList, int dimensionality)
                       throws IOException
    {
        int type;
        int h = 0, v = 0, lastV = v;
        st.nextToken(); //next should be '[' for first horizontal line.
        while (st.ttype != ']') //']'
        {
            type = st.nextToken();  //read first of '[' or other value.
            st.pushBack();
            if (st.ttype == '[')
            {   //one horizontal row.
                h++;
                lastV = v;
                v = 0;
                type = st.nextToken();
                while (st.ttype != ']')   //, separates vertical cols.
                {   //read one list of grid points.
                    vertexList.addElement(readPoint(st, dimensionality));
                    v++;
                    type = st.nextToken();
                }
                if (h > 1 && lastV != v)
                    throw new IOException("numVLines differ");
            } else
                skipValue(st);
            type = st.nextToken();
        }
        int[] rc = new int[2];
        rc[0] = h;
        rc[1] = v;
        return rc;
    }

    public static String readText(StreamTokenizer st) throws IOException
    {
        int type;
        String value = "";
        st.ordinaryChar('0');                                  //read digits as ordinary characters.
        st.ordinaryChars('1', '9');
        st.ordinaryChar('.');
        st.ordinaryChar('-');
        type = st.nextToken();           //read first title string.
        while (st.ttype != ')' && st.ttype != ',')
        {
            if (st.ttype == StreamTokenizer.TT_EOF || st.ttype == StreamTokenizer.TT_EOL) {
                st.parseNumbers();
                throw new IOException("')' missing end of string, premature end of file.");
            } else if (st.ttype == StreamTokenizer.TT_WORD
                                       || st.ttype == '\"' || st.ttype == '\'' || st.ttype == '`') {
                value += st.sval;
            } else if (st.ttype == StreamTokenizer.TT_NUMBER) {   //signal a numerical value.
                value += Double.toString(NumberParser.readNumber(st));
            } else if (st.ttype == '^') {
                value += "^";
            } else if (st.ttype == '*') {
                value += "*";
            } else if (st.ttype == '+') value += "+";
            else if (st.ttype == '-') value += "-";
            else if (st.ttype == '.') value += ".";
            else if (st.ttype >= '0' && st.ttype <= '9') value += (char)st.ttype;
            else if (st.ttype == '/') value += "/";
            else if (st.ttype == ':') value += ":";
            else if (st.ttype == ';') value += ";";
            else if (st.ttype == '<') value += "<";
            else if (st.ttype == '=') value += "=";
            else if (st.ttype == '>') value += ">";
            else if (st.ttype == '?') value += "?";
            else if (st.ttype == '@') value += "@";
            else if (st.ttype == '!') value += "!";
            else if (st.ttype == '#') value += "#";
            else if (st.ttype == '$') value += "$";
            else if (st.ttype == '%') value += "%";
            else if (st.ttype == '&') value += "&";
            else if (st.ttype == '{') value += "{";
            else if (st.ttype == '}') value += "}";
            else if (st.ttype == '~') value += "~";
            else if (st.ttype == 169) value += "©";
            else value += " ";
            type = st.nextToken();
        }
        st.pushBack();         //the , or )
        st.parseNumbers();  //switch back.
        return value;
    }

    public static PdVector readPoint(StreamTokenizer st, int size) throws IOException
    {
        int type;
        PdVector point = new PdVector(size);
        type = st.nextToken();       // '['
        for (int i = 0; i < size; i++)   //read the listed space coordinates.
        {
            point.data[i] = readCoordinate(st);
            type = st.nextToken();  //"," then ']' at the end.
        }
        return point;
    }

    public static String readKeywordValue(StreamTokenizer st, String keyword) throws IOException
    {
        st.nextToken();
        st.nextToken();
        st.nextToken();               //string or number.
        String value = st.sval;
        st.nextToken();
        return value;
    }

    public static boolean applyHueColors(Base p, PdVector[] globalBounds)
    {
        int np = p.getVertexCount();

        if (np == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;

        //declare the colors array
        p.prepareVertexColors();
        PdVector[] v = p.getVertices();
        Color[] colors = p.getVertexColors();

        float fj = 0, range;
        int j = Math.min(2, d - 1);
        range = (float)(globalBounds[1].data[j] - globalBounds[0].data[j]);
        if (range < 1e-10)
            range = 1;
        for (int i = 0; i < np; i++)
        {
            fj = (float)(v[i].data[j] - globalBounds[0].data[j]) / range;
            if (fj < 0)
                fj = 0;
            else if (fj > 1)
                fj = 1;
            colors[i] = new Color(Color.HSBtoRGB(0.83333F * (1 - fj), 1, 1));
        }
        return true;
    }

    public static boolean applyHueColorsIndexed(Base p, PdVector[] globalBounds)
    {
        int faceIndex, nFaces = p.getFaceCount();

        if (nFaces == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;

        //declare the colors array
        p.prepareFaceColors();
        PdVector[] v = p.getVertices();
        Face[] f = p.getElements();
        Color[] colors = p.getFaceColors();
        PdVector center = new PdVector(d);

        float fj = 0, range;
        int j = Math.min(2, d - 1);
        range = (float)(globalBounds[1].data[j] - globalBounds[0].data[j]);
        if (range < 1e-10)
            range = 1;

        //paint the faces/elements
        for (faceIndex = 0; faceIndex < nFaces; faceIndex++) {
            center = GeometryUtil.combineFace(center, v, f[faceIndex].values);
            fj = (float)((center.data[j] - globalBounds[0].data[j]) / range);
            if (fj < 0)
                fj = 0;
            else if (fj > 1)
                fj = 1;
            colors[faceIndex] = new Color(Color.HSBtoRGB(0.83333F * (1 - fj), 1, 1));
        } //END OF FOR FACES

        return true;
    }   //end of applyHueColorsIndexed

    public static void parseLight(StreamTokenizer st, Vector colors, Vector directions) throws IOException
    {
        int type;
        type = st.nextToken();                    //'('
        type = st.nextToken();
        double[] angles = new double[2];            //direction angles
        for (int i = 0; i < 2; i++) {
            angles[i] = NumberParser.readNumber(st);
            type = st.nextToken();                  //',' or ')'
        }
        PdVector direction = sphericalToPoint(angles[0], angles[1]);
        float[] rgb = new float[3];
        for (int i = 0; i < 3; i++) {
            rgb[i] = (float)NumberParser.readNumber(st);
            type = st.nextToken();
        }
        Color color = new Color(rgb[0], rgb[1], rgb[2]);        //read r g b
        directions.addElement(direction);
        colors.addElement(color);
    }

    private boolean parsePrimitiveOption(StreamTokenizer st, int primitiveIndex) throws IOException
    {
        primitiveColors.setSize(primitiveIndex + 1);  //reserve enough space
        primitiveStyles.setSize(primitiveIndex + 1);
        primitiveThicknesses.setSize(primitiveIndex + 1);
        primitiveTitles.setSize(primitiveIndex + 1);
        if (st.sval == null)
            return false;
        if ("COLOUR".equalsIgnoreCase(st.sval)
                                   || "COLOR".equalsIgnoreCase(st.sval)) //color or shading.
        {
            Color[] colors = parseColors(st, primitiveIndex);
            if (colors != null)
                primitiveColors.setElementAt(colors, primitiveIndex);
        } else if ("STYLE".equalsIgnoreCase(st.sval)) {
            primitiveStyles.setElementAt(readKeywordValue(st, "STYLE"), primitiveIndex);
        } else if ("THICKNESS".equalsIgnoreCase(st.sval)) {
            st.nextToken();
            st.nextToken();
            double value = NumberParser.readNumber(st);
            primitiveThicknesses.setElementAt(new Double(value), primitiveIndex);
            st.nextToken();
        } else if ("TITLE".equalsIgnoreCase(st.sval)) {
            st.nextToken();
            st.nextToken();    //'('
            primitiveTitles.setElementAt(readText(st), primitiveIndex);
            st.nextToken();
        } else if ("SCALING".equalsIgnoreCase(st.sval)) {
            scaling = readKeywordValue(st, "SCALING");
        } else
            return false;
        st.nextToken();
        return true;
    }

    public static String skipValue(StreamTokenizer st) throws IOException
    {
        String value = "";
        int type;
        type = st.nextToken();
        type = st.nextToken();
        if (st.ttype == ',' || st.ttype == ')')
            st.pushBack();
        else if (st.ttype == '(')    //balance the parentheses.
        {
            int parenLevel = 1;
            while (parenLevel != 0) {
                type = st.nextToken();
                if (st.ttype == StreamTokenizer.TT_EOF)
                    throw new IOException("')' missing, premature end of file.");
                else if (st.ttype == '(')
                    parenLevel++;
                else if (st.ttype == ')')
                    parenLevel--;
            }
        } else    //skip up to the next ',' or an unbalanced closing bracket.
        {
            int squareLevel = 0, parenLevel = 0;
            while (st.ttype != ',' && parenLevel >= 0 && squareLevel >= 0) {
                type = st.nextToken();
                if (st.ttype == '(')
                    parenLevel++;
                else if (st.ttype == ')')
                    parenLevel--;
                else if (st.ttype == '[')
                    squareLevel++;
                else if (st.ttype == ']')
                    squareLevel--;
                else if (st.ttype == StreamTokenizer.TT_EOF)
                    throw new IOException("premature end of file.");
            }
            if (st.ttype == ',' || st.ttype == ')' || st.ttype == ']')
                st.pushBack();
        }
        return value;
    }

    public static boolean applyColorRamp(Base p, Color start, Color finish,
                                               PdVector[] globalBounds)
    {
        int np = p.getVertexCount();

        if (np == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;

        //declare the colors array for all of the points
        p.prepareVertexColors();
        PdVector[] v = p.getVertices();
        Color[] colors = p.getVertexColors();

        float fj = 0, h;
        int j = Math.min(2, d - 1);
        h = (float)(globalBounds[1].data[j] - globalBounds[0].data[j]);    //range for colorRamp mapping.
        if (h < 1e-10)
            h = 1;
        for (int i = 0; i < np; i++)
        {
            fj = (float)(v[i].data[j] - globalBounds[0].data[j]) / h;  //0-1 fj value.
            if (fj < 0)
                fj = 0;
            else if (fj > 1)
                fj = 1;
            colors[i] = ColorControl.blend(1 - fj, start, fj, finish);
        } //end of for loop
        return true;
    }    //end of ColorRamp

    public static boolean applyColorRampIndexed(Base p, Color start, Color finish,
                                                      PdVector[] globalBounds)
    {
        int faceIndex, nFaces = p.getFaceCount();
        if (nFaces == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;

        //declare the colors array
        p.prepareFaceColors();
        PdVector[] v = p.getVertices();
        Face[] f = p.getElements();
        Color[] colors = p.getFaceColors();
        PdVector center = new PdVector(d);

        float fj = 0, range;
        int j = Math.min(2, d - 1);
        range = (float)(globalBounds[1].data[j] - globalBounds[0].data[j]);
        if (range < 1e-10)
            range = 1;
        //paint the faces/elements
        for (faceIndex = 0; faceIndex < nFaces; faceIndex++) {
            center = GeometryUtil.combineFace(center, v, f[faceIndex].values);
            fj = (float)((center.data[j] - globalBounds[0].data[j]) / range);
            if (fj < 0)
                fj = 0;
            else if (fj > 1)
                fj = 1;
            colors[faceIndex] = ColorControl.blend(1 - fj, start, fj, finish);
        } //END OF FOR FACES

        return true;
    }

    private void addPrimitive(Base q)
    {
        frameSize++;
        primitiveCount++;
        primitives.addElement(q);
        primitiveColors.setSize(primitiveCount);  //reserve enough space
        primitiveStyles.setSize(primitiveCount);
        primitiveThicknesses.setSize(primitiveCount);
        primitiveTitles.setSize(primitiveCount);
    }

    //For repeated rgb lists, start on the value list

    public static Color[] parseRgbArray(StreamTokenizer st, int startColor) throws IOException
    {
        int type;
        type = st.nextToken();
        type = st.nextToken();                    //(
        double[] range = parseNumberPair(st);
        int n = (int)range[1];                     //This is also the list count.
        type = st.nextToken();                    //','
        type = st.nextToken();                    //'['
        Color[] colors;
        float[] rgb;
        int channels, n1;
        if (st.ttype == '[')                //a single color
        {
            double[] color = new double[n];
            int i = 0;
            while (n-- != 0) {
                color[i] = NumberParser.readNumber(st);
                type = st.nextToken();            //',',')'
                i++;
            }
            type = st.nextToken();
            String s = "";
            while (st.ttype != ')') {
                s = s + skipValue(st);              //ignore the rest.
                type = st.nextToken();
            }
            if (i == 3)
                return new Color[]{new Color((float)color[0], (float)color[1], (float)color[2])};
            return new Color[]{Color.white};
        } else   //raw numeric starting on channels.
        {
            st.pushBack();
            range = parseNumberPair(st);
            channels = (int)range[1];
            type = st.nextToken();                    //'['
        }
        colors = new Color[n];
        n1 = n;
        rgb = new float[channels];
        type = st.nextToken();
        while (n-- != 0) {
            type = st.nextToken();             //( start of list.
            for (int j = 0; j < channels; j++) {
                rgb[j] = (float)NumberParser.readNumber(st);
                type = st.nextToken();           //',' or ')'
            }
            if (channels == 3)
                colors[n1 - n - 1] = new Color(rgb[0], rgb[1], rgb[2]);
            else
                colors[n1 - n - 1] = Color.white;
            type = st.nextToken();
        }        //n rgb triples loop done.
        type = st.nextToken();
        String s = "";
        while (st.ttype != ')') {
            s = s + skipValue(st);              //ignore the rest.
            type = st.nextToken();
        }
        return colors;
    }

    public static boolean applyMultiColorIndexed(Base p, int maxD, PdVector[] globalBounds)
    {
        int faceIndex, nFaces = p.getCurveCount();
        if (nFaces == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;

        //declare the colors array
        p.prepareLineColors();
        PdVector[] v = p.getVertices();
        Face[] f = p.getLines();
        Color[] colors = p.getLineColors();
        PdVector center = new PdVector(d);

        float[] fj;
        int j = Math.min(maxD, d);
        double[] range = PdVector.difference(globalBounds[1], globalBounds[0]).data;
        for (int i = 0; i < j; i++) {
            if (range[i] < 1e-10)
                range[i] = 1.0;
        }
        fj = new float[j];
        //paint the faces/elements
        for (faceIndex = 0; faceIndex < nFaces; faceIndex++) {
            center = GeometryUtil.combineFace(center, v, f[faceIndex].values);
            for (int i = 0; i < j; i++) {
                fj[i] = (float)((center.data[i] - globalBounds[0].data[i]) / range[i]);
                if (fj[i] < 0)
                    fj[i] = 0;
                else if (fj[i] > 1)
                    fj[i] = 1;
            }
            if (j == 1)
            {
                colors[faceIndex] = new Color(fj[0], 0, 1 - fj[0]);
            } else if (j == 2)
            {
                colors[faceIndex] = new Color(fj[0], fj[1], 0);
            } else if (j == 3)
            {
                colors[faceIndex] = new Color(fj[0], fj[1], fj[2]);
            }
        } //END OF FOR FACES

        return true;
    }

    public static double[] parseNumberPair(StreamTokenizer st) throws IOException
    {
        st.ordinaryChar('.');       //the dots of a..b come alone, so that 0..10 keeps the digits of 10.
        double low = NumberParser.readNumber(st);
        if (st.nextToken() != '.' || st.nextToken() != '.')    //"a..b" or "a .. b"
            st.pushBack();
        st.parseNumbers();          //switch back.
        double high = NumberParser.readNumber(st);
        return new double[]{low, high};
    }

    public static boolean applyMultiColor(Base p, int maxD, PdVector[] globalBounds)
    {
        int np = p.getVertexCount();
        if (np == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;

        //declare the colors array for all of the points
        p.prepareVertexColors();
        PdVector[] v = p.getVertices();
        Color[] colors = p.getVertexColors();

        double[] range = PdVector.difference(globalBounds[1], globalBounds[0]).data;
        for (int i = 0; i < d; i++) {
            if (range[i] < 1e-10)
                range[i] = 1.0;
        }
        int j = Math.min(maxD, d);
        float[] fj = new float[j];
        for (int i = 0; i < np; i++) {
            for (int k = 0; k < j; k++) {
                fj[k] = (float)((v[i].data[k] - globalBounds[0].data[k]) / range[k]);
                if (fj[k] < 0)
                    fj[k] = 0;
                else if (fj[k] > 1)
                    fj[k] = 1;
            }
            if (j == 1)
            {
                colors[i] = new Color(fj[0], 0, 1 - fj[0]);
            } else if (j == 2)
            {
                colors[i] = new Color(fj[0], fj[1], 0);
            } else if (j == 3)
            {
                colors[i] = new Color(fj[0], fj[1], fj[2]);
            }
        } //end of for loop
        return true;
    }

    public static boolean applyMultiColorMidpoints(Base p, int maxD, PdVector[] globalBounds)
    {
        int faceIndex, nFaces = p.getCurveCount();
        if (nFaces == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;

        //declare the colors and index arrays.
        p.prepareLineColors();
        PdVector[] v = p.getVertices();
        Face[] f = p.getLines();
        Color[] colors = p.getLineColors();
        PdVector center = new PdVector(d);

        float fj[];
        int j = Math.min(maxD, d - 1);
        double[] range = PdVector.difference(globalBounds[1], globalBounds[0]).data;
        for (int i = 0; i < j; i++) {
            if (range[i] < 1e-10)
                range[i] = 1.0;
        }
        fj = new float[j];

        //paint the edges
        for (faceIndex = 0; faceIndex < nFaces; faceIndex++) {
            center.combine(.5, v[f[faceIndex].values[0]], .5, v[f[faceIndex].values[1]]);
            //use only the middle of the lines.
            for (int i = 0; i < j; i++) {
                fj[i] = (float)((center.data[i] - globalBounds[0].data[i]) / range[i]);
                if (fj[i] < 0)
                    fj[i] = 0;
                else if (fj[i] > 1)
                    fj[i] = 1;
            }
            if (j == 1)
            {
                colors[faceIndex] = new Color(fj[0], 0, 1 - fj[0]);
            } else if (j == 2)
            {
                colors[faceIndex] = new Color(fj[0], fj[1], 0);
            } else if (j == 3)
            {
                colors[faceIndex] = new Color(fj[0], fj[1], fj[2]);
            }
        } //END OF FOR EDGES

        return true;
    }

    public static boolean applyHeatColorsIndexed(Base p, int maxD, PdVector[] globalBounds)
    {
        int i, faceIndex, nFaces = p.getFaceCount();

        if (nFaces == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;

        //declare the colors array
        p.prepareFaceColors();
        PdVector[] v = p.getVertices();
        Face[] f = p.getElements();
        Color[] colors = p.getFaceColors();
        PdVector center = new PdVector(d);

        float[] fj;   //maxD
        int j = Math.min(maxD, d);
        double[] range = PdVector.difference(globalBounds[1], globalBounds[0]).data;
        for (i = 0; i < j; i++) {
            if (range[i] < 1e-10)
                range[i] = 1.0;
        }
        fj = new float[j];
        //paint the faces/elements
        for (faceIndex = 0; faceIndex < nFaces; faceIndex++) {
            center = GeometryUtil.combineFace(center, v, f[faceIndex].values);
            for (i = 0; i < j; i++) {
                fj[i] = (float)((center.data[i] - globalBounds[0].data[i]) / range[i]);
                if (fj[i] < 0)
                    fj[i] = 0;
                else if (fj[i] > 1)
                    fj[i] = 1;
            }
            if (j == 1)
            {
                colors[faceIndex] = new Color(fj[0], 0, 1 - fj[0]);
            } else if (j == 2)  //red 220, green in [78-250], blue in [29-229]
            {
                colors[faceIndex] = new Color(220, (int)(78 + fj[0] * 172), (int)(29 + fj[1] * 200));
            } else if (j == 3)
            {
                colors[faceIndex] = new Color(fj[0], fj[1], fj[2]);
            }
        } //END OF FOR FACES

        return true;
    }

    public static double readCoordinate(StreamTokenizer st) throws IOException
    {
        int type = st.nextToken();
        double value;
        if (st.ttype == StreamTokenizer.TT_WORD) {
            value = 1000;  //large stand-in for non-numeric values.
            if (st.sval.equalsIgnoreCase("Float"))     //read Float[-Infinity] property
            {
                type = st.nextToken(); //'['
                type = st.nextToken(); //- or ;
                if (st.ttype == '-') {
                    type = st.nextToken(); //'Infinity'
                    value = -1000;
                }
                type = st.nextToken();
            } else {
                st.pushBack();
                skipValue(st);
            }
        } else {
            st.pushBack();
            value = NumberParser.readNumber(st);
        }
        return value;
    }

    public static String[] parseAxesLabels(StreamTokenizer st) throws IOException
    {
        st.nextToken();                                  // '('
        st.nextToken();
        String value1 = readText(st);
        st.nextToken();                                  //not necessarily a comma here
        String value2 = readText(st);
        st.nextToken();                                  //',' or ')' at end.
        if (st.ttype == ')')
            return new String[]{value1, value2};
        int count = 2;
        String value3 = "";
        while (st.ttype == ',') {
            st.nextToken();
            st.pushBack();
            if (st.ttype == StreamTokenizer.TT_WORD && st.sval.equalsIgnoreCase("FONT"))
            {
                skipValue(st);
                st.nextToken();
                continue;
            }
            if (st.ttype == StreamTokenizer.TT_WORD && (st.sval.equalsIgnoreCase("DEFAULT")
                                                                 || st.sval.equalsIgnoreCase("HORIZONTAL") ||
                                                               st.sval.equalsIgnoreCase(
                                                                       "VERTICAL"))) {
                st.nextToken();
                st.nextToken();
                continue;
            }
            value3 = readText(st);
            count++;
            st.nextToken(); //', or )'
        }
        if (st.ttype == ')') {
            if (count == 2)
                return new String[]{value1, value2};
        } else
            throw new IOException("unable to parse axesLabels.");
        return new String[]{value1, value2, value3};
    }    //end of parse axesLabels

    public static boolean applyHueRampIndexed(Base p, PdVector[] globalBounds)
    {
        int faceIndex, nFaces = p.getCurveCount();
        if (nFaces == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;
        int j = Math.min(2, d - 1);
        p.prepareLineColors();

        //declare the colors array
        PdVector[] v = p.getVertices();
        Face[] f = p.getLines();
        Color[] colors = p.getLineColors();
        PdVector center = new PdVector(d);

        float fj = 0, range;
        range = (float)(globalBounds[1].data[j] - globalBounds[0].data[j]);
        if (range < 1e-10)
            range = 1;
        //paint the faces/elements
        for (faceIndex = 0; faceIndex < nFaces; faceIndex++) {
            center = GeometryUtil.combineFace(center, v, f[faceIndex].values);
            fj = (float)((center.data[j] - globalBounds[0].data[j]) / range);
            if (fj < 0)
                fj = 0;
            else if (fj > 1)
                fj = 1;
            colors[faceIndex] = new Color(Color.HSBtoRGB(0.83333F * (1 - fj), 1, 1));
        } //END OF FOR EDGES

        return true;
    }

    public Scene getScene()
    {
        return scene;
    }

    public Base[] parseScene(BufferedReader in)
    {
        animate = false;
        if (in == null)
            return null;
        primitives = new Vector();
        primitiveCount = 0;
        if (parseTokens(in) == false)
            return null;
        if (primitiveCount == 0)
            return null;

        primitiveArray = new Base[primitiveCount];
        int index, dimension = 0;
        index = 0;
        for (Enumeration en = primitives.elements(); en.hasMoreElements(); ) {
            primitiveArray[index] = (Base)en.nextElement();
            if (dimension == 0)
                dimension = primitiveArray[index].getDimension();
            else if (dimension != primitiveArray[index].getDimension())
                dimension = -1;  //heterogeneous
            switch (primitiveArray[index].getType()) {
                case 33:
                    if (transparency != -1) {
                        primitiveArray[index].setAlpha(transparency);
                        primitiveArray[index].setTransparent(true);
                    }
                    primitiveArray[index].buildFaces();
                    break;
                case 30:
                    primitiveArray[index].setPointsVisible(true);
                    break;
            }
            index++;
        }
        if (dimension != 3 && dimension != 2)
            return primitiveArray;    //does not construct Scene.

        scene = new Scene();
        String text;
        text = title;
        if (text != null) {
            scene.setTitle(text);
            scene.setFlag(33);
        }

        //merge the boundaries
        boolean clipFlag = (viewBounds == null) ? false : true;
        boolean cropFlag = true;
        if (scaling != null && !scaling.equalsIgnoreCase("UNCONSTRAINED"))
            cropFlag = false;
        PdVector minbox = new PdVector(dimension);
        PdVector maxbox = new PdVector(dimension);
        if (clipFlag || cropFlag) {
            int primitivesToExamine = primitiveCount;
            PdVector[] secondCorners = new PdVector[primitivesToExamine];
            PdVector[] firstCorners = new PdVector[primitivesToExamine];
            int primitivesProcessed = 0;
            if (animate && animationFrames != null) {
                for (int f = 0; f < frameCount; f++) {
                    primitivesToExamine = animationFrames[f].length;
                    for (int i = 0; i < primitivesToExamine; i++) {
                        PdVector[] bounds = animationFrames[f][i].getBounds();
                        if (bounds != null) {
                            firstCorners[primitivesProcessed] = bounds[0];
                            secondCorners[primitivesProcessed] = bounds[1];
                            primitivesProcessed++;
                        }
                    }
                }
            } else {
                for (int i = 0; i < primitivesToExamine; i++) {
                    PdVector[] bounds = primitiveArray[i].getBounds();
                    if (bounds != null) {
                        firstCorners[primitivesProcessed] = bounds[0];
                        secondCorners[primitivesProcessed] = bounds[1];
                        primitivesProcessed++;
                    }
                }
            }
            if (primitivesProcessed > 0) {
                PdVector.minOf(minbox, firstCorners, primitivesProcessed);
                PdVector.maxOf(maxbox, secondCorners, primitivesProcessed);
            } else {
                minbox.fill(-10);
                maxbox.fill(10);
            }
        }

        scene.setOption(35, cropFlag);
        scene.setOption(46, cropFlag);
        double sd, maxSpan;
        int i;
        PdVector aspectRatio = new PdVector(3);
        if (cropFlag == true)  //aspect ratios from data.
        {
            aspectRatio.fill(1);
            maxSpan = 0;
            for (i = 0; i < dimension; i++) {             //max range per dimension
                if (clipFlag == true &&
                                            viewBounds[i].valueAt(0) != Double.NEGATIVE_INFINITY)
                    sd = viewBounds[i].valueAt(1) - viewBounds[i].valueAt(0);
                else
                    sd = maxbox.data[i] - minbox.data[i];
                if (Math.abs(sd) > 1.e-10)
                    aspectRatio.setAt(i, sd);
                if (sd > maxSpan)
                    maxSpan = sd;  //span
            }
            for (i = 0; i < dimension; i++)
                aspectRatio.setAt(i, maxSpan / aspectRatio.valueAt(i));

            scene.setAspect(aspectRatio);
        } else
            scene.setAspect(null);

        if (clipFlag == true) {     //view bounds.
            boolean needClip = false;
            for (i = 0; i < dimension; i++) {
                if (viewBounds[i].valueAt(0) > minbox.data[i]
                                                         || viewBounds[i].valueAt(1) < maxbox.data[i]) {
                    needClip = true;
                } else {
                    viewBounds[i].setAt(0, minbox.data[i]);
                    viewBounds[i].setAt(1, (maxbox.data[i]));
                }
            }
            for (i = 0; i < dimension; i++)
                scene.setViewBound(i, viewBounds[i].data);
            scene.setOption(36, needClip);
        }
        scene.setBackground(Color.white);
        scene.setBoxMode(1);

        if (dimension == 2) {
            scene.setAxisMode(0, 1);
            scene.setAxisOrigin(0, new PdVector(0, 0, 0));
            scene.setAxisDirection(0, new PdVector(0, 0, 1));
            scene.setAxisStyleId(1);

            if (axesStyle != null) {
                scene.setOption(5, !axesStyle.equalsIgnoreCase("none"));
                if (axesStyle.equalsIgnoreCase("frame"))
                    scene.setAxesStyle(6);
                else if (axesStyle.equalsIgnoreCase("box") || axesStyle.equalsIgnoreCase("boxed")) {
                    scene.setAxesStyle(6);
                    scene.setOption(12, true);
                } else if (axesStyle.equalsIgnoreCase("normal"))
                    scene.setAxesStyle(3);
                else
                    scene.setAxesStyle(-1);
            }
            else
            {
                scene.setOption(5, true);
                scene.setAxesStyle(3);
            }
        } //end of 2D section
        else if (dimension == 3) {
            PdVector axesVector;
            double axesTwist = 0;
            if (orientation == null) {
                axesVector = new PdVector(.5, .5, .7071);
            } else {
                axesVector = polarToPoint(orientation[0], orientation[1]);
                if (orientation[1] == 0)
                    axesTwist = 90+orientation[0];
                else if (orientation[1] == 180)
                    axesTwist = 90 - orientation[0];
                else if (orientation[1] < 0)
                    axesTwist = 180;
            }

            //direction is distorted by the aspect ratio.
            if (cropFlag == true) {
                i = 0;
                do {
                    axesVector.setAt(i, axesVector.valueAt(i) / aspectRatio.valueAt(i));
                } while (++i < 3);
            }
            scene.setAxisDirection(0, axesVector);
            scene.setAxisMode(0, 0);
            scene.setAxisOrigin(0, new PdVector(0, 0, 0));
            scene.setAxisLog(0, false);
            scene.setAxisBend(0, (4 * (projection - 1) * (projection - 1)));
            scene.setAxisAngle(0, axesTwist);
            scene.setAxisStyleId(0);
            scene.setAxisOffset(0, 0);
            scene.setAxisTilt(0, 0);

            if (axesStyle != null) {
                scene.setOption(5, !axesStyle.equalsIgnoreCase("none"));
                if (axesStyle.equalsIgnoreCase("frame"))
                    scene.setAxesStyle(2);
                else if (axesStyle.equalsIgnoreCase("box") || axesStyle.equalsIgnoreCase("boxed")) {
                    scene.setAxesStyle(2);
                    scene.setOption(12, true);
                } else if (axesStyle.equalsIgnoreCase("normal"))
                    scene.setAxesStyle(0);
                else
                    scene.setAxesStyle(-1);
            }
            else
            {
                scene.setOption(5, false);
                scene.setAxesStyle(-1);
            }
        }//end of 3D section

        scene.setOption(15, false);

        //next, going for the Lights
        int lights_in = lightColors.size();
        if (lights_in > 0 || (lightModel != null && !lightModel.equalsIgnoreCase("none"))) //read some lights.
        {
            scene.setLightingMode(1);
            PdVector m;
            Color c;
            int extraLights = 0;
            double intensity = .2;
            if (lightModel != null && !lightModel.equalsIgnoreCase("none")) {
                if (lightModel.equalsIgnoreCase("LIGHT_1")) {
                    extraLights = 3;
                    intensity = .5;
                } else if (lightModel.equalsIgnoreCase("LIGHT_2")) {
                    extraLights = 3;
                    intensity = .5;
                } else if (lightModel.equalsIgnoreCase("LIGHT_3")) {
                    extraLights = 3;
                    intensity = .5;
                } else if (lightModel.equalsIgnoreCase("LIGHT_4")) {
                    extraLights = 1;
                    intensity = .6;
                }
            }
            //Add the ambient light.

            i = 0;
            scene.setLightCount(lights_in + extraLights + 1);
            scene.setLightName(i, "Ambient");
            scene.setLightColor(i, Color.white);
            scene.setLightIntensity(i, intensity);
            scene.setLightType(i, 0);
            scene.setLightDirection(i, sphericalToPoint(90, 0));
            scene.setLightEnabled(i, 1);
            scene.setLightSpecular(i, 1);
            i++;

            if (lightModel != null && !lightModel.equalsIgnoreCase("none")) {
                if (lightModel.equalsIgnoreCase("LIGHT_1")) {
                    text = "Green";
                    scene.setLightName(i, text);
                    c = Color.green;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(90, -45);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .9);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;

                    text = "Blue";
                    scene.setLightName(i, text);
                    c = Color.blue;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(-45, 45);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .9);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;

                    text = "Red";
                    scene.setLightName(i, text);
                    c = Color.red;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(45, 90);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .9);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;

                } else if (lightModel.equalsIgnoreCase("LIGHT_2")) {
                    text = "Red";
                    scene.setLightName(i, text);
                    c = Color.red;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(90, 45);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .9);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;

                    text = "Green";
                    scene.setLightName(i, text);
                    c = Color.green;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(45, 45);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .9);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;

                    text = "Blue";
                    scene.setLightName(i, text);
                    c = Color.blue;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(-45, 90);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .9);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;

                } else if (lightModel.equalsIgnoreCase("LIGHT_3")) {
                    text = "Blue";
                    scene.setLightName(i, text);
                    c = Color.blue;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(45, 45);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .9);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;

                    text = "Green";
                    scene.setLightName(i, text);
                    c = Color.green;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(45, 45);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .9);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;

                    text = "Red";
                    scene.setLightName(i, text);
                    c = Color.red;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(135, 0);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .9);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;

                } else if (lightModel.equalsIgnoreCase("LIGHT_4"))
                {
                    text = "Light-Grey";
                    scene.setLightName(i, text);
                    c = Color.white;
                    scene.setLightColor(i, c);
                    m = sphericalToPoint(60, 85);
                    scene.setLightDirection(i, m);
                    scene.setLightIntensity(i, .8);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;
                }
            }
            if (lights_in > 0) {
                for (int k = 0; k < lights_in; k++) {
                    c = (Color)lightColors.elementAt(k);
                    text = ("Light[" + i + "] ("
                             + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + ")");
                    scene.setLightName(i, text);
                    scene.setLightColor(i, c);
                    scene.setLightDirection(i, (PdVector)lightDirections.elementAt(k));
                    scene.setLightIntensity(i, .8);
                    scene.setLightEnabled(i, 1);
                    scene.setLightSpecular(i, 1);
                    scene.setLightType(i, 1);
                    i++;
                }
            }
        } //end ADD LIGHTS
        else {
            scene.setLightingMode(0);
        }

        scene.setOption(3, true);
        scene.setAxesLabels(axesLabels);
        boolean gotLabel;
        //Automated initialization of Scene axes.
        if (scene.getAxesCount() != -1) {
            //set up the Scene Axes.
            scene.setAxisCount(dimension);
            for (i = 0; i < dimension; i++) {
                gotLabel = (axesLabels != null && i < axesLabels.length && axesLabels[i] != null); //got a label for this axis.
                if (gotLabel)
                    scene.setAxisLabel(i, axesLabels[i]);
                scene.setAxisShown(i, gotLabel);
                scene.setAxisIndex(i, 0);

                scene.setAxisGrid(i, true);
                scene.setAxisTicks(i, true);
                scene.setAxisMinor(i, false);
                scene.setAxisFlag(i, false);
                scene.setAxisVisible(i, true);
                scene.setAxisLabelsOn(i, true);
            } //end loop for axes
        }
        return primitiveArray;
    }  //end of method parseScene

    public static double[][] parseViewBounds(StreamTokenizer st) throws IOException
    {
        int type;
        type = st.nextToken();         //'('
        type = st.nextToken();
        double[] range = null;

        type = st.nextToken();
        if (st.ttype == StreamTokenizer.TT_NUMBER) {
            st.pushBack();
            range = parseRange(st);
        } else if (st.sval == null || !st.sval.equalsIgnoreCase("DEFAULT"))
            return new double[][]{range};
        type = st.nextToken();
        if (st.ttype == ')')
            return new double[][]{range};

        double[] range2 = null;
        type = st.nextToken();
        if (st.ttype == StreamTokenizer.TT_NUMBER) {
            st.pushBack();
            range2 = parseRange(st);
        } else if (st.sval == null || !st.sval.equalsIgnoreCase("DEFAULT"))
            return new double[][]{range, range2};
        type = st.nextToken();
        if (st.ttype == ')')
            return new double[][]{range, range2};

        double[] range3 = null;
        type = st.nextToken();
        if (st.ttype == StreamTokenizer.TT_NUMBER) {
            st.pushBack();
            range3 = parseRange(st);
        } else if (st.sval == null || !st.sval.equalsIgnoreCase("DEFAULT"))
            return new double[][]{range, range2, range3};
        type = st.nextToken();

        return new double[][]{range, range2, range3};
    }    //end of parseViewBounds

    public static boolean applyGradientIndexed(Base p, Color start, Color finish,
                                                     PdVector[] globalBounds)
    {
        int faceIndex, nFaces = p.getCurveCount();
        if (nFaces == 0)
            return true;
        int d = p.getDimension();
        if (d == 0)
            return false;

        //declare the colors and index arrays.
        p.prepareLineColors();
        PdVector[] v = p.getVertices();
        Face[] f = p.getLines();
        Color[] colors = p.getLineColors();
        PdVector center = new PdVector(d);

        float fj = 0, range;
        int j = Math.min(2, d - 1);
        range = (float)(globalBounds[1].data[j] - globalBounds[0].data[j]);
        if (range < 1e-10)
            range = 1;
        //paint the faces/elements
        for (faceIndex = 0; faceIndex < nFaces; faceIndex++) {
            center = GeometryUtil.combineFace(center, v, f[faceIndex].values);
            fj = (float)((center.data[j] - globalBounds[0].data[j]) / range);
            if (fj < 0)
                fj = 0;
            else if (fj > 1)
                fj = 1;
            colors[faceIndex] = ColorControl.blend(1 - fj, start, fj, finish);
        } //END OF FOR EDGES
        return true;
    }

    public static double[] parseRange(StreamTokenizer st) throws IOException
    {
        return parseNumberPair(st);
    }

    private boolean parseTokens(BufferedReader in)
    {
        StreamTokenizer st = new StreamTokenizer(in);
        st.ordinaryChar('[');
        st.ordinaryChar(']');
        st.ordinaryChar('(');
        st.ordinaryChar(')');
        st.ordinaryChar('*');
        st.ordinaryChar('^');
        st.ordinaryChar('/');
        st.ordinaryChar(',');
        st.ordinaryChar('_');
        st.wordChars('_', '_');
        st.commentChar('#');
        st.parseNumbers();
        st.eolIsSignificant(false);
        st.whitespaceChars('\\', '\\');    //skip over the slash newline
        st.quoteChar('`');
        st.quoteChar('\"');
        st.quoteChar('\'');
        int type, curlyDepth = 0, bracketDepth = 0;
        shading = "XYZ";
        projection = 1.0;
        viewBounds = null;
        title = style = axesStyle = scaling = lightModel = null;
        axesLabels = null;
        orientation = null;
        defaultColor = null;
        thickness = 0;
        transparency = -1;

        try {
            while ((type = st.nextToken()) != StreamTokenizer.TT_EOF) {
                if (st.ttype == ',' || st.ttype == ';')  //ignored separators
                {
                }
                else if (st.ttype == StreamTokenizer.TT_WORD) {
                    if ("PLOT".equalsIgnoreCase(st.sval)) {
                        primitives = parseGraphicsPrimitives(st, 2, primitives);
                        if (primitives == null)
                            throw new IOException("failed reading PLOT");
                    } else if ("PLOT3D".equalsIgnoreCase(st.sval)) {
                        primitives = parseGraphicsPrimitives(st, 3, primitives);
                        if (primitives == null)
                            throw new IOException("failed reading PLOT3D");
                    }
                }
                else if (st.ttype == '[')
                    bracketDepth++;
                else if (st.ttype == ']') {
                    if (--bracketDepth < 0)
                        throw new IOException("More ']' than '['");
                } else if (st.ttype == '{')
                    curlyDepth++;
                else if (st.ttype == '}') {
                    if (--curlyDepth < 0)
                        throw new IOException("More '}' than '{'");
                } else {
                    throw new IOException("parsing broke abnormally");
                }
            }
            if (curlyDepth != 0)
                throw new IOException("'}' missing");
            if (bracketDepth != 0)
                throw new IOException("']' missing");
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return false;
        }
        return true;
    }

    public static int[] parseDoubleGrid(StreamTokenizer st, Vector vertexList) throws IOException
    {
        int h = 0, v = 0, lastV = v;
        int type = st.nextToken(); //next should be '[' for first horizontal line.
        while (st.ttype != ']') //']'
        {
            type = st.nextToken();
            h++;
            lastV = v;
            v = 0;
            while (st.ttype != ']')   //, separates vertical cols.
            {   //read one list of grid values.
                v++;
                vertexList.addElement(new Double(NumberParser.readNumber(st)));
                type = st.nextToken();
            }
            if (h > 1 && lastV != v)
                throw new IOException("numVLines differ");
            type = st.nextToken();
        }
        int[] rc = new int[2];
        rc[0] = h;
        rc[1] = v;
        return rc;
    }
}
