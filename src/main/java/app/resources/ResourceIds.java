/*
 * Holds constant tables as public static fields of an abstract class that declares no methods and
 * no constructor, so they are reached through the class name and set up once, in textual order,
 * when the class is first initialized. Two kinds of field work together: int arrays that list ids
 * in a fixed order, and int fields that each give a zero-based position. No field records which
 * array an index belongs to, so whoever reads the tables supplies that pairing. For that reason
 * the same position value, such as 0 or 17, recurs across many index fields. These fields are the
 * only shared state, and there are no calls and no required call order.
 */
package app.resources;

/**
 * Attribute id arrays for styled attributes, and index positions of single attributes within those arrays.
 */
public abstract class ResourceIds {

    /**
     * Index fields are listed by name, not by value or by array, so neighbouring lines often
     * belong to different position series. Each value is a zero-based position: indexA0 = 16
     * reaches the seventeenth element of the array it is read with. Used with an array of 16 or
     * fewer entries, it throws ArrayIndexOutOfBoundsException.
     */
    static public int indexA0 = 16;
    static public int indexA1 = 17;
    /**
     * A value of 0 selects the first element, which every non-empty array has. The zero-length
     * arrays styleabled and styleabley have no elements, so even this index is out of range for
     * them.
     */
    static public int indexA4 = 0;
    static public int indexA6 = 3;
    /**
     * indexA7 = 55 needs an array of at least 56 entries. The highest index in the class is
     * indexJ7 = 66, which needs at least 67. styleableJ2, with 76 entries, is long enough for
     * every index here, while a one-entry table such as styleableb accepts only 0.
     */
    static public int indexA7 = 55;
    static public int indexB0 = 17;
    static public int indexB1 = 18;
    static public int indexB3 = 1;
    static public int indexB4 = 1;
    static public int indexB5 = 0;
    static public int indexB6 = 4;
    static public int indexB7 = 56;
    static public int indexC0 = 18;
    static public int indexC1 = 19;
    static public int indexC3 = 2;
    static public int indexC4 = 2;
    static public int indexC5 = 1;
    static public int indexC6 = 5;
    /**
     * The 7-suffixed series steps by one from indexa7 = 29 up to indexB7 = 56, then jumps to 59
     * here. Positions 57 and 58 therefore carry no 7-suffixed name. The series then resumes one
     * per field through indexJ7 = 66.
     */
    static public int indexC7 = 59;
    static public int indexD0 = 19;
    static public int indexD1 = 20;
    static public int indexD3 = 3;
    static public int indexD5 = 2;
    static public int indexD6 = 6;
    static public int indexD7 = 60;
    static public int indexE0 = 20;
    static public int indexE1 = 21;
    static public int indexE3 = 4;
    /**
     * The 4 suffix does not form a single count. indexA4 is 0 and indexB4 and indexC4 are 1 and 2,
     * but the count starts over at 0 with indexE4, indexF4 and indexG4. The same number can be
     * right for two fields that are read against different arrays.
     */
    static public int indexE4 = 0;
    static public int indexE5 = 3;
    static public int indexE6 = 7;
    static public int indexE7 = 61;
    static public int indexF0 = 21;
    static public int indexF1 = 22;
    static public int indexF3 = 6;
    static public int indexF4 = 1;
    static public int indexF5 = 4;
    static public int indexF6 = 8;
    static public int indexF7 = 62;
    static public int indexG0 = 22;
    static public int indexG1 = 23;
    static public int indexG3 = 7;
    static public int indexG4 = 2;
    static public int indexG5 = 5;
    static public int indexG6 = 9;
    static public int indexG7 = 63;
    static public int indexH0 = 23;
    static public int indexH3 = 8;
    static public int indexH5 = 6;
    static public int indexH6 = 10;
    static public int indexH7 = 64;
    static public int indexI0 = 24;
    /**
     * indexI1 and indexJ1 form a short 0, 1 run. It is separate from the longer 1-suffixed series,
     * which runs from indexj1 = 0 through indexz1 = 16 and on through indexA1 = 17 to indexG1 =
     * 23. Because names are ordered by name, the lowercase fields holding the low positions of
     * that series sit far below its uppercase tail.
     */
    static public int indexI1 = 0;
    static public int indexI3 = 9;
    static public int indexI5 = 9;
    static public int indexI6 = 11;
    static public int indexI7 = 65;
    /**
     * Fields without a digit suffix form three runs. The uppercase names from indexJ = 0 to indexZ
     * = 16 step by one. The lowercase names start over at 0 twice: indexl to indexs give 0 to 7,
     * and indexv to indexx give 0 to 2.
     */
    static public int indexJ = 0;
    static public int indexJ0 = 25;
    static public int indexJ1 = 1;
    static public int indexJ4 = 0;
    static public int indexJ5 = 10;
    static public int indexJ6 = 12;
    static public int indexJ7 = 66;
    static public int indexK = 1;
    static public int indexK0 = 26;
    static public int indexK3 = 0;
    static public int indexK4 = 1;
    static public int indexK6 = 13;
    static public int indexL = 2;
    static public int indexL0 = 27;
    static public int indexL3 = 1;
    static public int indexL4 = 2;
    static public int indexL6 = 14;
    /**
     * indexL7, indexM7 and indexN7 hold 0, 1 and 2. In value order, the next 7-suffixed field is
     * indexa7 = 29, so positions 3 through 28 have no 7-suffixed name.
     */
    static public int indexL7 = 0;
    static public int indexM = 3;
    static public int indexM0 = 28;
    static public int indexM3 = 2;
    static public int indexM4 = 3;
    static public int indexM6 = 15;
    static public int indexM7 = 1;
    static public int indexN = 4;
    static public int indexN0 = 29;
    static public int indexN3 = 3;
    static public int indexN4 = 4;
    /**
     * With the 5 suffix, indexN5 through indexW5 count from 0 to 9, one per field. This run is
     * separate from indexB5 = 0 through indexJ5 = 10, which skips 7 and 8 between indexH5 = 6 and
     * indexI5 = 9.
     */
    static public int indexN5 = 0;
    static public int indexN6 = 16;
    static public int indexN7 = 2;
    static public int indexO = 5;
    static public int indexO0 = 30;
    static public int indexO3 = 4;
    static public int indexO5 = 1;
    static public int indexO6 = 17;
    static public int indexP = 6;
    static public int indexP0 = 31;
    /**
     * Fields with the 2 suffix fall into several runs, each starting at 0. indexP2 to indexS2 give
     * 0 to 3 and indexV2 to indexZ2 give 0 to 4. indexa2 onward gives 0 to 12 before indexn2 jumps
     * to 15.
     */
    static public int indexP2 = 0;
    static public int indexP3 = 5;
    static public int indexP5 = 2;
    static public int indexP6 = 18;
    static public int indexQ = 7;
    static public int indexQ0 = 32;
    static public int indexQ2 = 1;
    static public int indexQ3 = 6;
    static public int indexQ5 = 3;
    static public int indexQ6 = 19;
    static public int indexR = 8;
    static public int indexR0 = 33;
    static public int indexR2 = 2;
    static public int indexR3 = 7;
    static public int indexR5 = 4;
    static public int indexR6 = 20;
    static public int indexS = 9;
    static public int indexS0 = 34;
    static public int indexS2 = 3;
    static public int indexS3 = 8;
    static public int indexS5 = 5;
    static public int indexS6 = 21;
    static public int indexT = 10;
    static public int indexT0 = 35;
    static public int indexT3 = 9;
    static public int indexT5 = 6;
    static public int indexT6 = 22;
    static public int indexU = 11;
    static public int indexU0 = 36;
    static public int indexU5 = 7;
    static public int indexU6 = 23;
    static public int indexV = 12;
    static public int indexV0 = 37;
    static public int indexV2 = 0;
    /**
     * indexV3 through indexZ3, and then indexa3, give 0 through 5. Names sort uppercase before
     * lowercase, so the last member of this run sits much further down, beside indexa2.
     */
    static public int indexV3 = 0;
    static public int indexV5 = 8;
    static public int indexV6 = 24;
    static public int indexW = 13;
    /**
     * The uppercase 0-suffixed series climbs one per field from indexA0 = 16 to indexV0 = 37 and
     * resumes here at 39, so position 38 has no name in it. indexX0 = 40 and indexY0 = 41 continue
     * from this field.
     */
    static public int indexW0 = 39;
    static public int indexW2 = 1;
    static public int indexW3 = 1;
    static public int indexW5 = 9;
    static public int indexW6 = 25;
    static public int indexX = 14;
    static public int indexX0 = 40;
    static public int indexX1 = 0;
    static public int indexX2 = 2;
    static public int indexX3 = 2;
    static public int indexX6 = 26;
    static public int indexY = 15;
    static public int indexY0 = 41;
    static public int indexY1 = 1;
    static public int indexY2 = 3;
    static public int indexY3 = 3;
    static public int indexY6 = 27;
    static public int indexZ = 16;
    static public int indexZ2 = 4;
    static public int indexZ3 = 4;
    static public int indexZ6 = 28;
    /**
     * indexa0 through indexd0 hold 17 through 20, the same values as indexB0 through indexE0.
     * Equal values mean the same element only when two fields are read against the same array.
     */
    static public int indexa0 = 17;
    static public int indexa2 = 0;
    static public int indexa3 = 5;
    static public int indexa4 = 5;
    static public int indexa7 = 29;
    static public int indexb0 = 18;
    static public int indexb2 = 1;
    static public int indexb4 = 6;
    static public int indexb7 = 30;
    static public int indexc0 = 19;
    static public int indexc1 = 0;
    static public int indexc2 = 2;
    static public int indexc3 = 0;
    static public int indexc4 = 7;
    static public int indexc7 = 31;
    static public int indexd0 = 20;
    static public int indexd1 = 1;
    static public int indexd2 = 3;
    static public int indexd3 = 1;
    /**
     * The values from indexJ4 = 0 through indexc4 = 7 rise one per field, via indexN4 = 4 and
     * indexa4 = 5. indexd4 then jumps to 11, so 8, 9 and 10 have no 4-suffixed name in that
     * sequence.
     */
    static public int indexd4 = 11;
    static public int indexd7 = 32;
    static public int indexe2 = 4;
    static public int indexe3 = 2;
    static public int indexe4 = 12;
    static public int indexe7 = 33;
    static public int indexf1 = 0;
    static public int indexf2 = 5;
    static public int indexf3 = 3;
    static public int indexf7 = 34;
    static public int indexg1 = 1;
    static public int indexg2 = 6;
    static public int indexg3 = 4;
    static public int indexg4 = 0;
    static public int indexg7 = 35;
    /**
     * indexk0 = 0 through indexz0 = 15 rise one per field and continue into indexA0 = 16. indexh0
     * = 3 sits outside that count, and its value equals indexn0.
     */
    static public int indexh0 = 3;
    static public int indexh1 = 2;
    static public int indexh2 = 7;
    static public int indexh3 = 5;
    static public int indexh4 = 1;
    static public int indexh5 = 0;
    /**
     * The 6 suffix holds two counts that overlap in value. indexh6 through indexr6 run from 0 to
     * 10, followed by indexs6 = 12 and indext6 = 14. Separately, indexA6 through indexZ6 run from
     * 3 to 28, one per field.
     */
    static public int indexh6 = 0;
    static public int indexh7 = 36;
    static public int indexi2 = 8;
    static public int indexi3 = 6;
    static public int indexi4 = 2;
    static public int indexi6 = 1;
    static public int indexi7 = 37;
    static public int indexj1 = 0;
    static public int indexj2 = 9;
    static public int indexj3 = 7;
    static public int indexj4 = 3;
    static public int indexj6 = 2;
    static public int indexj7 = 38;
    static public int indexk0 = 0;
    static public int indexk1 = 1;
    static public int indexk2 = 10;
    static public int indexk3 = 8;
    static public int indexk4 = 4;
    static public int indexk6 = 3;
    static public int indexk7 = 39;
    static public int indexl = 0;
    static public int indexl0 = 1;
    static public int indexl1 = 2;
    static public int indexl2 = 11;
    static public int indexl3 = 9;
    static public int indexl4 = 6;
    static public int indexl6 = 4;
    static public int indexl7 = 40;
    static public int indexm = 1;
    static public int indexm0 = 2;
    static public int indexm1 = 3;
    static public int indexm2 = 12;
    static public int indexm3 = 10;
    static public int indexm4 = 7;
    static public int indexm6 = 5;
    static public int indexm7 = 41;
    static public int indexn = 2;
    static public int indexn0 = 3;
    static public int indexn1 = 4;
    /**
     * indexm2 = 12 is followed by indexn2 = 15 and indexo2 = 16, so 13 and 14 are unnamed in the
     * 2-suffixed run that starts at indexa2 = 0.
     */
    static public int indexn2 = 15;
    static public int indexn3 = 11;
    static public int indexn4 = 8;
    static public int indexn5 = 0;
    static public int indexn6 = 6;
    static public int indexn7 = 42;
    static public int indexo = 3;
    static public int indexo0 = 4;
    static public int indexo1 = 5;
    static public int indexo2 = 16;
    static public int indexo3 = 12;
    static public int indexo4 = 9;
    static public int indexo6 = 7;
    static public int indexo7 = 43;
    static public int indexp = 4;
    static public int indexp0 = 5;
    static public int indexp1 = 6;
    static public int indexp3 = 13;
    static public int indexp4 = 10;
    static public int indexp6 = 8;
    static public int indexp7 = 44;
    static public int indexq = 5;
    static public int indexq0 = 6;
    static public int indexq1 = 7;
    static public int indexq2 = 0;
    static public int indexq3 = 14;
    static public int indexq5 = 0;
    static public int indexq6 = 9;
    static public int indexq7 = 45;
    static public int indexr = 6;
    static public int indexr0 = 7;
    static public int indexr1 = 8;
    static public int indexr3 = 15;
    static public int indexr5 = 1;
    static public int indexr6 = 10;
    static public int indexr7 = 46;
    static public int indexs = 7;
    static public int indexs0 = 8;
    static public int indexs1 = 9;
    static public int indexs3 = 16;
    static public int indexs5 = 2;
    static public int indexs6 = 12;
    static public int indexs7 = 47;
    static public int indext0 = 9;
    static public int indext1 = 10;
    /**
     * The lowercase 3-suffixed run from indexc3 = 0 rises one per field to indexs3 = 16. It then
     * skips 17 and 18 and continues with indext3 = 19 through indexv3 = 21.
     */
    static public int indext3 = 19;
    static public int indext4 = 0;
    static public int indext5 = 3;
    static public int indext6 = 14;
    static public int indext7 = 48;
    static public int indexu0 = 10;
    static public int indexu1 = 11;
    static public int indexu3 = 20;
    static public int indexu4 = 1;
    static public int indexu5 = 4;
    static public int indexu7 = 49;
    static public int indexv = 0;
    static public int indexv0 = 11;
    static public int indexv1 = 12;
    static public int indexv2 = 0;
    static public int indexv3 = 21;
    static public int indexv5 = 5;
    static public int indexv6 = 0;
    static public int indexv7 = 50;
    static public int indexw = 1;
    static public int indexw0 = 12;
    static public int indexw1 = 13;
    static public int indexw2 = 1;
    static public int indexw4 = 0;
    static public int indexw5 = 6;
    static public int indexw7 = 51;
    static public int indexx = 2;
    static public int indexx0 = 13;
    static public int indexx1 = 14;
    static public int indexx2 = 2;
    /**
     * indexx3 through indexz3 start yet another 3-suffixed count at 0. indexx3 therefore shares
     * its value with indexK3, indexV3 and indexc3.
     */
    static public int indexx3 = 0;
    static public int indexx4 = 1;
    static public int indexx5 = 7;
    static public int indexx6 = 0;
    static public int indexx7 = 52;
    static public int indexy0 = 14;
    static public int indexy1 = 15;
    static public int indexy3 = 1;
    static public int indexy5 = 8;
    static public int indexy6 = 1;
    static public int indexy7 = 53;
    static public int indexz0 = 15;
    static public int indexz1 = 16;
    static public int indexz3 = 2;
    static public int indexz5 = 9;
    static public int indexz6 = 2;
    /**
     * indexz7 = 54 is the last lowercase field of the 7-suffixed series. indexA7 = 55, which sorts
     * earlier by name, holds the next position.
     */
    static public int indexz7 = 54;

    /**
     * Holds 29 ids in ascending order, so positions 0 to 28 are valid. An index selects by
     * position, not by value: 2130969024 is at position 12 here but at position 3 in styleablek.
     * Inserting or removing an entry shifts every later position and changes what each paired
     * index reaches.
     */
    static public int[] styleablea = new int[]{
            2130968645, 2130968652, 2130968653, 2130968926, 2130968927,
            2130968928, 2130968929, 2130968930, 2130968931, 2130968969,
            2130968992, 2130968993, 2130969024, 2130969150, 2130969157,
            2130969164, 2130969165, 2130969169, 2130969190, 2130969212,
            2130969358, 2130969486, 2130969541, 2130969549, 2130969550,
            2130969675, 2130969679, 2130969810, 2130969824
    };
    /**
     * Single-entry arrays such as this one and styleablec accept only position 0. Any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    static public int[] styleableb = new int[]{16842931};
    static public int[] styleablec = new int[]{16843071};
    /**
     * A zero-length array is a valid, non-null value that can be passed wherever an int[] is
     * expected, but every index, including 0, is out of range for it.
     */
    static public int[] styleabled = new int[]{};
    /**
     * Five of its six ids also appear in styleablea, where they sit at positions 0, 1, 13, 26 and
     * 28; here they sit at 0, 1, 3, 4 and 5. Only 2130968862 is unshared, so an index counted for
     * one of these arrays does not carry over to the other.
     */
    static public int[] styleablee = new int[]{
            2130968645, 2130968652, 2130968862, 2130969150, 2130969679,
            2130969824
    };
    static public int[] styleablef = new int[]{2130969057, 2130969196};
    static public int[] styleableg = new int[]{
            16842994, 2130968716, 2130968719, 2130969347, 2130969348,
            2130969481, 2130969617, 2130969623
    };
    /**
     * Its six ids match styleableZ5 entry for entry. Each field gets its own new array, though, so
     * the two are distinct objects and writing into one leaves the other unchanged.
     */
    static public int[] styleableh = new int[]{
            16843036, 16843156, 16843157, 16843158, 16843532,
            16843533
    };
    /**
     * 16843161 occupies position 1 here, position 0 in styleablej, and the only slot of
     * styleablea6.
     */
    static public int[] styleablei = new int[]{16842960, 16843161};
    static public int[] styleablej = new int[]{
            16843161, 16843849, 16843850, 16843851
    };
    static public int[] styleablek = new int[]{
            16842964, 16843919, 16844096, 2130969024, 2130969058,
            2130969337, 2130969338, 2130969665
    };
    static public int[] styleablet = new int[]{
            2130969656, 2130969657, 2130969661, 2130969662
    };
    static public int[] styleableu = new int[]{
            2130969333, 2130969334, 2130969335
    };
    /**
     * Like styleabled, this array is empty and has no valid position.
     */
    static public int[] styleabley = new int[]{};
    static public int[] styleablez = new int[]{
            16843033, 2130969646, 2130969808, 2130969809
    };
    static public int[] styleableA = new int[]{
            16843074, 2130969804, 2130969805, 2130969806
    };
    static public int[] styleableB = new int[]{
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666,
            16843667
    };
    /**
     * Holds 22 ids. Its first id, 16842804, is also the first id of styleableB, styleableD4,
     * styleablej0, styleableK7 and styleableP7, so position 0 names the same id in all of these
     * tables. Their later positions differ.
     */
    static public int[] styleableC = new int[]{
            16842804, 2130968639, 2130968640, 2130968641, 2130968642,
            2130968643, 2130969005, 2130969006, 2130969007, 2130969008,
            2130969010, 2130969011, 2130969012, 2130969013, 2130969028,
            2130969092, 2130969128, 2130969137, 2130969258, 2130969340,
            2130969723, 2130969778
    };
    /**
     * One of the longest tables here, with more than a hundred entries. From position 2 to 14 the
     * ids rise by one, so the element equals 2130968577 plus the position; position 2 gives
     * 2130968579. Position 15 then holds 2130968593 rather than 2130968592, and the formula stops
     * holding.
     */
    static public int[] styleableD = new int[]{
            16842839, 16842926, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586,
            2130968587, 2130968588, 2130968589, 2130968590, 2130968591,
            2130968593, 2130968594, 2130968595, 2130968596, 2130968597,
            2130968598, 2130968599, 2130968600, 2130968601, 2130968602,
            2130968603, 2130968604, 2130968605, 2130968606, 2130968607,
            2130968608, 2130968609, 2130968610, 2130968611, 2130968616,
            2130968618, 2130968619, 2130968620, 2130968621, 2130968638,
            2130968689, 2130968708, 2130968709, 2130968710, 2130968711,
            2130968712, 2130968721, 2130968722, 2130968807, 2130968819,
            2130968875, 2130968876, 2130968877, 2130968879, 2130968880,
            2130968881, 2130968882, 2130968900, 2130968902, 2130968913,
            2130968941, 2130968989, 2130968990, 2130968991, 2130968995,
            2130969000, 2130969017, 2130969018, 2130969021, 2130969022,
            2130969023, 2130969164, 2130969182, 2130969343, 2130969344,
            2130969345, 2130969346, 2130969349, 2130969350, 2130969351,
            2130969352, 2130969353, 2130969354, 2130969355, 2130969356,
            2130969357, 2130969512, 2130969513, 2130969514, 2130969540,
            2130969542, 2130969557, 2130969559, 2130969560, 2130969561,
            2130969588, 2130969591, 2130969592, 2130969593, 2130969633,
            2130969634, 2130969688, 2130969746, 2130969748, 2130969749,
            2130969750, 2130969752, 2130969753, 2130969754, 2130969755,
            2130969766, 2130969767, 2130969827, 2130969828, 2130969830,
            2130969831, 2130969867, 2130969881, 2130969882, 2130969883,
            2130969884, 2130969885, 2130969886, 2130969887, 2130969888,
            2130969889, 2130969890
    };
    static public int[] styleableE = new int[]{
            2130968646, 2130968656, 2130968657, 2130968659, 2130968660,
            2130968661, 2130969166, 2130969167, 2130969412, 2130969493,
            2130969865, 2130969866
    };
    static public int[] styleableF = new int[]{
            16843065, 2130969155, 2130969191, 2130969425, 2130969610,
            2130969612, 2130969839, 2130969842, 2130969847
    };
    static public int[] styleableG = new int[]{
            2130968654, 2130969024, 2130969075, 2130969076, 2130969077,
            2130969078, 2130969079, 2130969080, 2130969081, 2130969158,
            2130969420, 2130969485, 2130969505, 2130969507, 2130969508,
            2130969571
    };
    static public int[] styleableH = new int[]{16843072, 2130969206};
    /**
     * Positions 13 to 19 of this 22-entry array hold the seven ids of styleableD2 in the same
     * order. An index counted for styleableD2 reaches the same id here only after adding 13: for
     * example, 2130969505 is at position 3 there and at 16 here.
     */
    static public int[] styleableI = new int[]{
            16843039, 16843040, 16843840, 2130968654, 2130968673,
            2130968674, 2130968675, 2130968676, 2130968677, 2130968679,
            2130968680, 2130968681, 2130969143, 2130969363, 2130969364,
            2130969365, 2130969505, 2130969507, 2130969508, 2130969511,
            2130969597, 2130969605
    };
    static public int[] styleablee0 = new int[]{2130968622};
    static public int[] styleablef0 = new int[]{2130969556, 2130969608};
    static public int[] styleableg0 = new int[]{
            16843071, 16843072, 2130968784, 2130968785, 2130968786,
            2130968788, 2130968789, 2130968790, 2130968932, 2130968933,
            2130968935, 2130968936, 2130968938
    };
    static public int[] styleablei0 = new int[]{
            16843016, 2130968804, 2130968805, 2130968806
    };
    /**
     * Its 42 entries rise in value from start to end. Adding an id in value order would move every
     * later position up by one, so each index read against this table would then reach the
     * following element.
     */
    static public int[] styleablej0 = new int[]{
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087,
            16843237, 2130968811, 2130968812, 2130968816, 2130968817,
            2130968820, 2130968821, 2130968822, 2130968824, 2130968825,
            2130968826, 2130968827, 2130968828, 2130968829, 2130968830,
            2130968835, 2130968836, 2130968837, 2130968839, 2130968855,
            2130968856, 2130968857, 2130968858, 2130968859, 2130968860,
            2130968861, 2130969038, 2130969156, 2130969170, 2130969174,
            2130969574, 2130969597, 2130969605, 2130969614, 2130969768,
            2130969783
    };
    static public int[] styleableZ0 = new int[]{
            2130968810, 2130968831, 2130968832, 2130968833, 2130969594,
            2130969624, 2130969625
    };
    static public int[] styleablea1 = new int[]{
            2130969192, 2130969194, 2130969195
    };
    static public int[] styleableb1 = new int[]{2130968851, 2130968854};
    static public int[] styleablee1 = new int[]{
            2130968852, 2130969395, 2130969595
    };
    static public int[] styleablei1 = new int[]{
            2130968866, 2130968867, 2130968868, 2130968939, 2130969060,
            2130969061, 2130969062, 2130969063, 2130969064, 2130969065,
            2130969066, 2130969067, 2130969074, 2130969139, 2130969415,
            2130969583, 2130969585, 2130969666, 2130969810, 2130969812,
            2130969813, 2130969820, 2130969823, 2130969826
    };
    static public int[] styleableH1 = new int[]{2130969268, 2130969269};
    static public int[] styleableK1 = new int[]{
            16843173, 16843551, 16844359, 2130968623, 2130969252
    };
    static public int[] styleableL1 = new int[]{
            16843015, 2130968713, 2130968723, 2130968724
    };
    /**
     * styleableM1, styleableN1 and styleableP1 share long stretches of ids, but not at the same
     * positions. 16842960 is at position 1 in styleableM1 and styleableP1 and does not appear in
     * styleableN1. 16842972 is at position 2 in styleableM1 but at 6 in styleableN1.
     */
    static public int[] styleableM1 = new int[]{
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
            16843000, 16843001, 16843002, 16843039, 16843040, 16843071,
            16843072, 16843551, 16843552, 16843553, 16843554, 16843555,
            16843556, 16843557, 16843558, 16843559, 16843560, 16843701,
            16843702, 16843770, 16843840, 2130968627, 2130968628, 2130968668,
            2130968669, 2130968670, 2130968803, 2130968921, 2130968922,
            2130969004, 2130969108, 2130969109, 2130969110, 2130969111,
            2130969112, 2130969113, 2130969114, 2130969115, 2130969116,
            2130969117, 2130969118, 2130969119, 2130969120, 2130969122,
            2130969123, 2130969124, 2130969125, 2130969126, 2130969146,
            2130969270, 2130969271, 2130969272, 2130969273, 2130969274,
            2130969275, 2130969276, 2130969277, 2130969278, 2130969279,
            2130969280, 2130969281, 2130969282, 2130969283, 2130969284,
            2130969285, 2130969286, 2130969287, 2130969288, 2130969289,
            2130969290, 2130969291, 2130969292, 2130969293, 2130969294,
            2130969295, 2130969296, 2130969297, 2130969298, 2130969299,
            2130969300, 2130969301, 2130969302, 2130969303, 2130969304,
            2130969305, 2130969306, 2130969307, 2130969308, 2130969309,
            2130969310, 2130969311, 2130969312, 2130969313, 2130969314,
            2130969315, 2130969320, 2130969321, 2130969322, 2130969323,
            2130969324, 2130969325, 2130969326, 2130969327, 2130969328,
            2130969331, 2130969336, 2130969475, 2130969476, 2130969520,
            2130969527, 2130969533, 2130969551, 2130969552, 2130969553,
            2130969850, 2130969852, 2130969854, 2130969872
    };
    static public int[] styleableN1 = new int[]{
            16842948, 16842965, 16842966, 16842967, 16842968, 16842969,
            16842972, 16842996, 16842997, 16842998, 16842999, 16843000,
            16843001, 16843002, 16843039, 16843040, 16843071, 16843072,
            16843699, 16843700, 16843701, 16843702, 16843840, 16844091,
            16844092, 2130968668, 2130968669, 2130968670, 2130968803,
            2130968843, 2130968844, 2130968845, 2130968846, 2130968847,
            2130968918, 2130968921, 2130968922, 2130969108, 2130969109,
            2130969110, 2130969111, 2130969112, 2130969113, 2130969114,
            2130969115, 2130969116, 2130969117, 2130969118, 2130969119,
            2130969120, 2130969122, 2130969123, 2130969124, 2130969125,
            2130969126, 2130969146, 2130969262, 2130969270, 2130969271,
            2130969272, 2130969273, 2130969274, 2130969275, 2130969276,
            2130969277, 2130969278, 2130969279, 2130969280, 2130969281,
            2130969282, 2130969283, 2130969284, 2130969285, 2130969286,
            2130969287, 2130969288, 2130969289, 2130969290, 2130969291,
            2130969292, 2130969293, 2130969294, 2130969295, 2130969296,
            2130969297, 2130969298, 2130969299, 2130969300, 2130969301,
            2130969302, 2130969303, 2130969304, 2130969305, 2130969306,
            2130969307, 2130969308, 2130969309, 2130969310, 2130969311,
            2130969312, 2130969313, 2130969314, 2130969315, 2130969320,
            2130969321, 2130969322, 2130969323, 2130969324, 2130969325,
            2130969326, 2130969327, 2130969328, 2130969331, 2130969332,
            2130969336
    };
    static public int[] styleableO1 = new int[]{2130968924, 2130969532};
    static public int[] styleableP1 = new int[]{
            16842948, 16842960, 16842972, 16842996, 16842997, 16842999,
            16843000, 16843001, 16843002, 16843039, 16843040, 16843071,
            16843072, 16843189, 16843190, 16843551, 16843552, 16843553,
            16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843701, 16843702, 16843770, 16843840, 2130968627,
            2130968628, 2130968668, 2130968669, 2130968670, 2130968803,
            2130968917, 2130968921, 2130968922, 2130968986, 2130969004,
            2130969108, 2130969109, 2130969110, 2130969111, 2130969112,
            2130969113, 2130969114, 2130969115, 2130969116, 2130969117,
            2130969118, 2130969119, 2130969120, 2130969122, 2130969123,
            2130969124, 2130969125, 2130969126, 2130969146, 2130969270,
            2130969271, 2130969272, 2130969273, 2130969274, 2130969275,
            2130969276, 2130969277, 2130969278, 2130969279, 2130969280,
            2130969281, 2130969282, 2130969283, 2130969284, 2130969285,
            2130969286, 2130969287, 2130969289, 2130969290, 2130969291,
            2130969292, 2130969293, 2130969294, 2130969295, 2130969296,
            2130969297, 2130969298, 2130969299, 2130969300, 2130969301,
            2130969302, 2130969303, 2130969304, 2130969305, 2130969306,
            2130969307, 2130969308, 2130969309, 2130969310, 2130969312,
            2130969313, 2130969314, 2130969315, 2130969320, 2130969321,
            2130969322, 2130969323, 2130969324, 2130969325, 2130969326,
            2130969327, 2130969328, 2130969331, 2130969336, 2130969475,
            2130969476, 2130969520, 2130969527, 2130969533, 2130969553,
            2130969852, 2130969854
    };
    static public int[] styleableQ1 = new int[]{2130969251, 2130969664};
    static public int[] styleableR1 = new int[]{
            16842931, 2130969265, 2130969266, 2130969267, 2130969316,
            2130969329, 2130969330
    };
    static public int[] styleableS1 = new int[]{
            2130968636, 2130968963, 2130968964, 2130968965, 2130968966,
            2130968967, 2130968968, 2130968970, 2130968971, 2130968972,
            2130969422
    };
    static public int[] styleableT1 = new int[]{
            2130968634, 2130968635, 2130968667, 2130968874, 2130969009,
            2130969142, 2130969632, 2130969789
    };
    /**
     * Its single id, 2130969024, is found at position 12 in styleablea, 3 in styleablek and 1 in
     * styleableV1, so only index 0 is valid here.
     */
    static public int[] styleableU1 = new int[]{2130969024};
    static public int[] styleableV1 = new int[]{
            2130968865, 2130969024, 2130969068, 2130969156, 2130969614,
            2130969618
    };
    static public int[] styleableW1 = new int[]{2130968671, 2130968672};
    /**
     * This 17-entry table holds 2130969597 and 2130969605 at positions 13 and 14, the same pair
     * that fills styleablev4 at 0 and 1 and styleableI at 20 and 21.
     */
    static public int[] styleableZ1 = new int[]{
            16842766, 2130968654, 2130968655, 2130968688, 2130969024,
            2130969038, 2130969082, 2130969083, 2130969156, 2130969168,
            2130969414, 2130969547, 2130969574, 2130969597, 2130969605,
            2130969614, 2130969862
    };
    /**
     * Its only id is also the first entry of styleableW1.
     */
    static public int[] styleablep2 = new int[]{2130968671};
    static public int[] styleabler2 = new int[]{2130969223, 2130969341};
    /**
     * The seven ids are consecutive, so the element at position p is 2130969129 plus p for p from
     * 0 to 6. Position 6 gives 2130969135.
     */
    static public int[] styleables2 = new int[]{
            2130969129, 2130969130, 2130969131, 2130969132, 2130969133,
            2130969134, 2130969135
    };
    static public int[] styleablet2 = new int[]{
            16844082, 16844083, 16844095, 16844143, 16844144,
            2130969127, 2130969136, 2130969137, 2130969138, 2130969859
    };
    static public int[] styleableu2 = new int[]{
            16843017, 16843264, 2130969140
    };
    /**
     * styleablez2 is this array without its middle entry. As a result, 16842961 is at position 2
     * here but at position 1 there.
     */
    static public int[] styleabley2 = new int[]{
            16842755, 16842960, 16842961
    };
    static public int[] styleablez2 = new int[]{16842755, 16842961};
    static public int[] styleableA2 = new int[]{
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172,
            16843265, 16843275, 16844048, 16844049, 16844050, 16844051
    };
    static public int[] styleableB2 = new int[]{
            16843173, 16844052
    };
    static public int[] styleableC2 = new int[]{
            2130968625, 2130968682, 2130968707, 2130968940, 2130968960,
            2130969184, 2130969185, 2130969186, 2130969188, 2130969503,
            2130969576, 2130969577, 2130969580, 2130969874
    };
    static public int[] styleableD2 = new int[]{
            2130969363, 2130969364, 2130969365, 2130969505, 2130969507,
            2130969508, 2130969511
    };
    /**
     * The 12 ids of styleableQ7 appear here in the same order, shifted one place by the leading
     * 16843551 and then by four extra ids before 2130969850. For example, 16843552 is at position
     * 0 in styleableQ7 and 1 here, and 2130969850 is at 11 there and 16 here.
     */
    static public int[] styleableE2 = new int[]{
            16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843770, 16843840,
            2130968962, 2130969141, 2130969475, 2130969477, 2130969850,
            2130969852, 2130969854
    };
    /**
     * This array and styleableH2 both hold 21 ids and match at positions 0 to 15. From position 16
     * on they differ: here it holds 2130969876, while styleableH2 holds 2130969875 and ends one id
     * lower.
     */
    static public int[] styleableF2 = new int[]{
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130968962, 2130969141,
            2130969475, 2130969477, 2130969852, 2130969854, 2130969876, 2130969877,
            2130969878, 2130969879, 2130969880
    };
    static public int[] styleableG2 = new int[]{
            2130968962, 2130969004, 2130969141, 2130969249, 2130969477,
            2130969520, 2130969522, 2130969523, 2130969524, 2130969525,
            2130969626, 2130969852
    };
    static public int[] styleableH2 = new int[]{
            16843551, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130968962, 2130969141,
            2130969475, 2130969477, 2130969852, 2130969854, 2130969875, 2130969876,
            2130969877, 2130969878, 2130969879
    };
    static public int[] styleableI2 = new int[]{
            2130969141, 2130969477, 2130969478, 2130969479, 2130969495,
            2130969497, 2130969498, 2130969856, 2130969857, 2130969858,
            2130969869, 2130969870, 2130969871
    };
    /**
     * Its 76 entries make positions 0 to 75 valid, which covers the largest index value in the
     * class.
     */
    static public int[] styleableJ2 = new int[]{
            16842948, 16842996, 16842997, 16842999, 16843000, 16843001,
            16843002, 16843701, 16843702, 2130968668, 2130968669, 2130968670,
            2130968803, 2130968921, 2130968922, 2130969146, 2130969270, 2130969271,
            2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277,
            2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283,
            2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289,
            2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295,
            2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301,
            2130969302, 2130969303, 2130969305, 2130969306, 2130969307, 2130969308,
            2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314,
            2130969315, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324,
            2130969325, 2130969326, 2130969327, 2130969328, 2130969331, 2130969336,
            2130969413, 2130969417, 2130969424, 2130969428
    };
    static public int[] styleableK2 = new int[]{
            16842927, 16842948, 16843046, 16843047, 16843048, 2130968993,
            2130968998, 2130969418, 2130969613
    };
    static public int[] styleableL2 = new int[]{
            16842931, 16842996, 16842997, 16843137
    };
    static public int[] styleableM2 = new int[]{2130969189, 2130969193};
    static public int[] styleableN2 = new int[]{16843436, 16843437};
    static public int[] styleableO2 = new int[]{
            2130968647, 2130968648, 2130968649, 2130968650
    };
    /**
     * Six consecutive ids, so the element at position p is 2130969367 plus p; positions outside 0
     * to 5 are out of range.
     */
    static public int[] styleableT2 = new int[]{
            2130969367, 2130969368, 2130969369, 2130969370, 2130969371,
            2130969372
    };
    static public int[] styleableU2 = new int[]{
            16843296, 16843916, 2130969619, 2130969620, 2130969621,
            2130969622
    };
    static public int[] styleableb3 = new int[]{
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237,
            2130968654, 2130968655, 2130968948, 2130969024, 2130969169,
            2130969171, 2130969172, 2130969173, 2130969175, 2130969176,
            2130969574, 2130969597, 2130969605, 2130969667, 2130969668,
            2130969825
    };
    static public int[] styleablew3 = new int[]{
            2130968809, 2130969594, 2130969625
    };
    static public int[] styleableA3 = new int[]{
            16843277, 2130968975, 2130968976, 2130968977, 2130968978,
            2130969491, 2130969558, 2130969891, 2130969892, 2130969893
    };
    static public int[] styleableJ3 = new int[]{
            16843191, 16843192, 16843193, 16843194, 2130969204,
            2130969216, 2130969217, 2130969224, 2130969225, 2130969229
    };
    static public int[] styleableU3 = new int[]{
            16843237, 2130968787, 2130968811, 2130968813, 2130968814,
            2130968815, 2130968816, 2130969574, 2130969597, 2130969605,
            2130969658, 2130969667, 2130969668
    };
    /**
     * This 11-entry table shares ids with several short ones, at different positions each time.
     * 2130968723 sits at position 5 here, 2 in styleableL1 and 0 in styleables4. 2130969863 sits
     * at position 10 here, 1 in styleables4 and 0 in styleabled6.
     */
    static public int[] styleablef4 = new int[]{
            16843015, 2130968713, 2130968715, 2130968717, 2130968718,
            2130968723, 2130968802, 2130968818, 2130969042, 2130969048,
            2130969863
    };
    static public int[] styleableq4 = new int[]{2130969659, 2130969660};
    static public int[] styleabler4 = new int[]{
            2130968994, 2130968996, 2130968997, 2130968999, 2130969259
    };
    static public int[] styleables4 = new int[]{2130968723, 2130969863};
    static public int[] styleablev4 = new int[]{2130969597, 2130969605};
    static public int[] styleabley4 = new int[]{
            2130969792, 2130969793, 2130969794, 2130969843, 2130969844,
            2130969845
    };
    /**
     * This array and styleableD4 differ only at position 0; positions 1 and 2 hold the same ids in
     * both.
     */
    static public int[] styleablez4 = new int[]{
            16843958, 16844159, 2130969340
    };
    static public int[] styleableD4 = new int[]{
            16842804, 16844159, 2130969340
    };
    static public int[] styleableH4 = new int[]{2130968853, 2130969250};
    static public int[] styleableI4 = new int[]{
            2130969359, 2130969361, 2130969485, 2130969676, 2130969811
    };
    /**
     * Each of its first five ids also appears in styleableP4, one to three places later: positions
     * 0 and 1 here are 1 and 2 there, position 2 is 4 there, and positions 3 and 4 are 5 and 6.
     * The last id, 16843232, is absent from styleableP4.
     */
    static public int[] styleableO4 = new int[]{
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };
    static public int[] styleableP4 = new int[]{
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237,
            16843375, 2130968592, 2130968612, 2130968614, 2130968624,
            2130968925, 2130969175, 2130969176, 2130969494, 2130969611,
            2130969833
    };
    static public int[] styleableQ4 = new int[]{
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056,
            16843057, 2130969546, 2130969669
    };
    /**
     * Six consecutive ids, so position p holds 2130969429 plus p.
     */
    static public int[] styleableR4 = new int[]{
            2130969429, 2130969430, 2130969431, 2130969432, 2130969433,
            2130969434
    };
    static public int[] styleableS4 = new int[]{
            2130968627, 2130968628, 2130969004, 2130969474, 2130969476,
            2130969520, 2130969551, 2130969552, 2130969553, 2130969852
    };
    static public int[] styleableT4 = new int[]{2130969496, 2130969499};
    static public int[] styleableU4 = new int[]{
            2130968631, 2130968961, 2130969262, 2130969435, 2130969475,
            2130969615
    };
    static public int[] styleableV4 = new int[]{2130968979, 2130969263};
    static public int[] styleableW4 = new int[]{
            2130969720, 2130969721, 2130969722
    };
    static public int[] styleableX4 = new int[]{
            16843093, 16843097, 16843173, 2130969362, 2130969597
    };
    static public int[] styleableY4 = new int[]{
            2130968654, 2130969024, 2130969202, 2130969203, 2130969208,
            2130969209, 2130969213, 2130969214, 2130969215, 2130969227,
            2130969228, 2130969229, 2130969255, 2130969419
    };
    static public int[] styleableZ4 = new int[]{
            2130969149, 2130969211, 2130969421, 2130969505, 2130969511
    };
    static public int[] styleablea5 = new int[]{
            16842931, 16842964, 16842973, 16843039, 2130968691, 2130968996,
            2130968997, 2130969015, 2130969024, 2130969149, 2130969203,
            2130969205, 2130969207, 2130969208, 2130969209, 2130969210,
            2130969215, 2130969216, 2130969217, 2130969218, 2130969219,
            2130969220, 2130969221, 2130969222, 2130969226, 2130969229,
            2130969230, 2130969419, 2130969597, 2130969605, 2130969670,
            2130969671, 2130969672, 2130969673, 2130969834
    };
    static public int[] styleableb5 = new int[]{
            2130968850, 2130969718
    };
    static public int[] styleablec5 = new int[]{
            2130968637, 2130969001, 2130969002, 2130969003, 2130969339,
            2130969409, 2130969416, 2130969480, 2130969489, 2130969501,
            2130969575, 2130969640, 2130969641, 2130969642, 2130969643,
            2130969644, 2130969835, 2130969836, 2130969837
    };
    static public int[] styleabled5 = new int[]{
            16843126, 16843465, 2130969502
    };
    static public int[] styleablee5 = new int[]{2130969655};
    static public int[] styleablef5 = new int[]{
            16842972, 16843551, 2130969304, 2130969475, 2130969872
    };
    static public int[] styleableg5 = new int[]{2130969395};
    static public int[] styleablei5 = new int[]{2130969426, 2130969864};
    static public int[] styleablej5 = new int[]{2130969504, 2130969510};
    /**
     * Its first id, 16842948, is the single entry of styleableV7 and also opens styleableM1,
     * styleableN1, styleableP1 and styleableJ2.
     */
    static public int[] styleablek5 = new int[]{
            16842948, 16842987, 16842993, 2130969084, 2130969085,
            2130969086, 2130969087, 2130969088, 2130969264, 2130969573,
            2130969631, 2130969647
    };
    static public int[] styleablel5 = new int[]{2130969197};
    static public int[] styleablem5 = new int[]{2130968678};
    static public int[] styleableo5 = new int[]{
            16842970, 16843039, 16843296, 16843364, 2130968855, 2130968916,
            2130968981, 2130969144, 2130969177, 2130969261, 2130969554, 2130969555,
            2130969586, 2130969587, 2130969674, 2130969683, 2130969873
    };
    /**
     * Positions 0 to 4 hold 2130968943 through 2130968947. Position 5 then holds 2130968949,
     * because 2130968948 is not in the list, so from position 5 on the element is 2130968944 plus
     * the position.
     */
    static public int[] styleablep5 = new int[]{
            2130968943, 2130968944, 2130968945, 2130968946, 2130968947,
            2130968949, 2130968950, 2130968951, 2130968952, 2130968953
    };
    static public int[] styleableA5 = new int[]{
            2130968932, 2130968933, 2130968934, 2130968935, 2130968936,
            2130968937, 2130968938, 2130969597, 2130969605, 2130969667,
            2130969668
    };
    static public int[] styleableK5 = new int[]{
            16842766, 16842788, 16843078, 16843486, 16843487, 2130969147,
            2130969148, 2130969253, 2130969254, 2130969790, 2130969791, 2130969795,
            2130969796, 2130969797, 2130969801, 2130969802, 2130969803, 2130969807,
            2130969839, 2130969840, 2130969841, 2130969846
    };
    static public int[] styleableL5 = new int[]{
            2130969628, 2130969629, 2130969630
    };
    static public int[] styleableM5 = new int[]{
            16843039, 2130968613, 2130968629, 2130968651, 2130968654,
            2130968655, 2130969024, 2130969410, 2130969597, 2130969605
    };
    static public int[] styleableX5 = new int[]{
            16842930, 16843126, 16843131, 16843362, 2130969541
    };
    static public int[] styleableY5 = new int[]{16842960, 2130968923};
    static public int[] styleableZ5 = new int[]{
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };
    static public int[] styleablea6 = new int[]{16843161};
    static public int[] styleableb6 = new int[]{2130968982};
    static public int[] styleablec6 = new int[]{
            16843044, 16843045, 16843074, 2130969616, 2130969639, 2130969686,
            2130969687, 2130969689, 2130969798, 2130969799, 2130969800, 2130969838,
            2130969848, 2130969849
    };
    static public int[] styleabled6 = new int[]{2130969863};
    static public int[] styleablee6 = new int[]{
            16842754, 16842994, 16843087
    };
    /**
     * The 26 ids rise by one up to position 21, so the element at position p is 2130969690 plus p;
     * position 21 gives 2130969711. Position 22 holds 2130969713, and the last three positions
     * hold 2130969715, 2130969716 and 2130969717.
     */
    static public int[] styleablef6 = new int[]{
            2130969690, 2130969691, 2130969692, 2130969693, 2130969694,
            2130969695, 2130969696, 2130969697, 2130969698, 2130969699,
            2130969700, 2130969701, 2130969702, 2130969703, 2130969704,
            2130969705, 2130969706, 2130969707, 2130969708, 2130969709,
            2130969710, 2130969711, 2130969713, 2130969715, 2130969716,
            2130969717
    };
    static public int[] styleableg6 = new int[]{
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 16844165,
            2130969128, 2130969137, 2130969723, 2130969778
    };
    static public int[] styleableu6 = new int[]{2130969773};
    /**
     * One of the long tables. It holds 2130969597 and 2130969605 next to each other, as
     * styleablev4 does, but much further along.
     */
    static public int[] styleablew6 = new int[]{
            16842766, 16842906, 16843039, 16843071, 16843088, 16843095,
            16843098, 2130968696, 2130968697, 2130968698, 2130968699,
            2130968700, 2130968701, 2130968702, 2130968703, 2130968704,
            2130968705, 2130968706, 2130968954, 2130968955, 2130968956,
            2130968957, 2130968958, 2130968959, 2130969030, 2130969031,
            2130969032, 2130969033, 2130969034, 2130969035, 2130969043,
            2130969044, 2130969045, 2130969046, 2130969047, 2130969049,
            2130969050, 2130969059, 2130969151, 2130969152, 2130969153,
            2130969154, 2130969160, 2130969161, 2130969162, 2130969163,
            2130969515, 2130969516, 2130969517, 2130969518, 2130969519,
            2130969529, 2130969530, 2130969531, 2130969543, 2130969544,
            2130969545, 2130969597, 2130969605, 2130969650, 2130969651,
            2130969652, 2130969653, 2130969654, 2130969680, 2130969681,
            2130969682
    };

    static public int[] styleableK7 = new int[]{
            16842804, 2130969036, 2130969037
    };
    /**
     * Holds 30 ids in ascending order, so positions 0 to 29 are valid. Six of them, 2130968926
     * through 2130968931, also sit in styleablea, at positions 3 to 8 there.
     */
    static public int[] styleableO7 = new int[]{
            16842927, 16843072, 2130968714, 2130968863, 2130968864, 2130968926, 2130968927,
            2130968928, 2130968929, 2130968930, 2130968931, 2130969358, 2130969360,
            2130969411, 2130969419, 2130969483, 2130969484, 2130969541, 2130969675,
            2130969677, 2130969678, 2130969810, 2130969814, 2130969815, 2130969816,
            2130969817, 2130969818, 2130969819, 2130969821, 2130969822
    };
    static public int[] styleableP7 = new int[]{
            16842804, 16842904, 16842965, 16842998, 16843071, 16843072,
            16843087, 2130968654
    };
    static public int[] styleableQ7 = new int[]{
            16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840, 2130969850
    };
    static public int[] styleableR7 = new int[]{
            16842960, 2130968644, 2130968919, 2130968920, 2130969019, 2130969263,
            2130969472, 2130969520, 2130969648, 2130969851, 2130969853
    };
    /**
     * Its first id, 2130968923, is at position 1 in styleableY5.
     */
    static public int[] styleableS7 = new int[]{
            2130968923, 2130969567, 2130969568, 2130969569, 2130969570
    };
    static public int[] styleableT7 = new int[]{
            16842752, 16842970, 2130969506, 2130969509, 2130969788
    };
    /**
     * The same three ids start styleableb3, but there 2130968654 and 2130968655 are at positions 6
     * and 7, while here they are at 1 and 2.
     */
    static public int[] styleableU7 = new int[]{
            16842964, 2130968654, 2130968655
    };
    /**
     * Only position 0 is valid. The one id here also leads several longer tables, so index 0
     * reaches the same id in each of them.
     */
    static public int[] styleableV7 = new int[]{
            16842948
    };
    /**
     * 16842994 is at position 1 here, position 0 in styleableg and position 1 in styleablee6.
     * Positions 0 to 2 are valid.
     */
    static public int[] styleableW7 = new int[]{
            16842960, 16842994, 16842995
    };

}
