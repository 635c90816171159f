/*
 * Builds renderable floor and ceiling meshes for an 8×8 terrain patch from the corner samples of
 * `SpiritTerrainTrace.Patch`, and answers floor/ceiling clearance queries from the same samples.
 * Each surface is a grid of quads whose heights are a smoothstep blend of four coarse corner
 * samples, offset by a "mist bank" that is capped where the floor-to-ceiling gap is small. The
 * map-aware `create` builds the base mesh first, then fades upper-layer vertices that border
 * unoccupied neighbour cells. It also adds curled "return" strips along exposed layer-0 edges,
 * judging occupancy with a 10×10 grid that reaches one block into each neighbouring patch.
 */
package com.cyrivan.game.spirit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** Builds immutable landform meshes for spirit terrain patches. */
public final class SpiritTerrainLandforms {
    /**
     * Quads per side of a patch; vertex positions assume one quad per block of an 8-block patch
     * (`px*8`, `pz*8`).
     */
    public static final int SUBDIVISIONS = 8;
    public static final int LAYERS = 3;
    /**
     * Upper bound for the base mesh: 6 surfaces of at most 64 quads each, 384 in all.
     */
    public static final int MAX_QUADS = LAYERS * 2 * SUBDIVISIONS * SUBDIVISIONS;
    public static final int MAX_CACHED_PATCHES = 128;
    public static final int RETURN_SEGMENTS = 5;
    /**
     * Return strips are capped per floor/ceiling pass at half of this (160 quads), i.e. 32 edges
     * of 5 segments.
     */
    public static final int MAX_RETURN_QUADS = 4 * 2 * RETURN_SEGMENTS * SUBDIVISIONS;
    /**
     * `water` is a 0..1 blend of corner water flags, (`nx`, `ny`, `nz`) is the surface normal, and
     * `fade` runs from 1 (fully shown) to 0 (hidden); the short constructor uses 1.
     */
    public record Vertex(double x,double y,double z,float water,float nx,float ny,float nz,float fade){
        public Vertex(double x,double y,double z,float water,float nx,float ny,float nz){this(x,y,z,water,nx,ny,nz,1f);}}
    public record Quad(Vertex a,Vertex b,Vertex c,Vertex d){}
    /**
     * `height` is the mean of the quad centre heights, or 0.0 when the surface has no quads.
     */
    public record Surface(int layer,boolean ceiling,double height,List<Quad> quads){}
    public record Mesh(List<Surface> surfaces){public int quads(){return surfaces.stream().mapToInt(s->s.quads().size()).sum();}}

    private static final double MIST_FADE_TICKS = 8.0;
    /**
     * A negative bank: `fitMist` turns it into -0.12 at open corners and 0 at closed ones, so the
     * layer-0 floor sits slightly below the sampled ground.
     */
    private static final Bank GROUND = new Bank(-0.12, 0.0, 0.0);
    private record Bank(double height, double dx, double dz) {}
    /**
     * An infinite `floor` or `ceiling` means there is no usable surface on that side.
     */
    public record Clearance(double floor, double ceiling) {}

    private SpiritTerrainLandforms(){}

    /**
     * Smoothstep over 8 ticks: `now - at = 4` gives 0.5 before smoothing and 0.5 after; non-finite
     * times give 0.
     */
    public static float reveal(double now, double at) {
        if (!Double.isFinite(now) || !Double.isFinite(at)) return 0.0f;
        return (float) smooth(Math.clamp((now - at) / MIST_FADE_TICKS, 0.0, 1.0));
    }

    /**
     * Uses the same interpolation and ground bank as the layer-0 surfaces, so the values match the
     * rendered geometry; `x` and `z` are local block coordinates clamped to the patch.
     */
    public static Clearance clearance(SpiritTerrainTrace.Patch patch,double x,double z){
        x=Math.clamp(x,0.0,8.0);z=Math.clamp(z,0.0,8.0);int spacing=patch.spacing();
        // At `x = 8.0` the cell index is clamped to the last cell, so `u` becomes 1 rather than
        // indexing past the patch.
        int gx=Math.min(SUBDIVISIONS/spacing-1,(int)(x/spacing)),gz=Math.min(SUBDIVISIONS/spacing-1,(int)(z/spacing));
        List<SpiritTerrainTrace.Sample> corners=patch.corners(x,z);
        // A cave patch whose corners are all known but give no usable floor returns an inverted
        // (+∞, −∞) range.
        if(patch.cave()&&corners.stream().allMatch(SpiritTerrainTrace.Sample::known)&&!usable(corners,false))
            return new Clearance(Double.POSITIVE_INFINITY,Double.NEGATIVE_INFINITY);
        double u=(x-gx*spacing)/spacing,v=(z-gz*spacing)/spacing,su=smooth(u),sv=smooth(v);
        double h=fitMist(GROUND,corners,u,v,spacing).height();
        return new Clearance(usable(corners,false)?interpolate(corners,su,sv,false)+h:Double.NEGATIVE_INFINITY,
                usable(corners,true)?interpolate(corners,su,sv,true)-h:Double.POSITIVE_INFINITY);
    }

    /**
     * Surfaces are stored as floor then ceiling per layer, so index `layer*2 + (ceiling ? 1 : 0)`
     * finds each one.
     */
    public static Mesh create(int px,int pz,SpiritTerrainTrace.Patch patch){
        ArrayList<Surface> surfaces=new ArrayList<>(LAYERS*2);
        for(int layer=0;layer<LAYERS;layer++){
            surfaces.add(surface(px,pz,patch,layer,false));
            surfaces.add(surface(px,pz,patch,layer,true));
        }
        return new Mesh(List.copyOf(surfaces));
    }

    /**
     * `patches` is keyed by patch coordinates with y = 0; return surfaces, when present, are
     * appended after the six base surfaces.
     */
    public static Mesh create(int px,int pz,SpiritTerrainTrace.Patch patch,Map<BlockPos,SpiritTerrainTrace.Patch> patches){
        Mesh base=create(px,pz,patch);
        ArrayList<Surface> surfaces=new ArrayList<>(base.surfaces());
        for(boolean ceiling:new boolean[]{false,true}){
            // Index `[z+1][x+1]` holds local block (`x`, `z`), so rows and columns 0 and 9 are the
            // neighbouring patches' border blocks.
            boolean[][] occupied=new boolean[10][10];
            for(int z=-1;z<=8;z++)for(int x=-1;x<=8;x++)occupied[z+1][x+1]=occupied(patches,px*8+x,pz*8+z,ceiling);
            // Layer 0 is left unfaded; its open edges get return strips instead.
            for(int layer=1;layer<LAYERS;layer++){
                int index=layer*2+(ceiling?1:0);Surface surface=surfaces.get(index);
                ArrayList<Quad> quads=new ArrayList<>(surface.quads().size());
                for(Quad quad:surface.quads())quads.add(new Quad(
                    feather(quad.a(),px,pz,occupied),feather(quad.b(),px,pz,occupied),
                    feather(quad.c(),px,pz,occupied),feather(quad.d(),px,pz,occupied)));
                surfaces.set(index,new Surface(layer,ceiling,surface.height(),List.copyOf(quads)));
            }
            ArrayList<Quad> returns=new ArrayList<>();Surface core=base.surfaces().get(ceiling?1:0);
            for(Quad quad:core.quads()){
                // Vertex `a` is the quad's minimum-x, minimum-z corner, so rounding it gives the
                // block cell.
                int x=(int)Math.round(quad.a().x()-px*8.0),z=(int)Math.round(quad.a().z()-pz*8.0);
                // Each unoccupied side neighbour (−x, +x, −z, +z) rolls the quad edge facing it,
                // passing that side's outward direction as the fallback.
                if(!occupied[z+1][x]) roll(returns,quad.a(),quad.d(),px,pz,occupied,-1,0,patch);
                if(!occupied[z+1][x+2]) roll(returns,quad.c(),quad.b(),px,pz,occupied,1,0,patch);
                if(!occupied[z][x+1]) roll(returns,quad.b(),quad.a(),px,pz,occupied,0,-1,patch);
                if(!occupied[z+2][x+1]) roll(returns,quad.d(),quad.c(),px,pz,occupied,0,1,patch);
            }
            if(!returns.isEmpty()) surfaces.add(new Surface(0,ceiling,core.height(),List.copyOf(returns)));
        }
        return new Mesh(List.copyOf(surfaces));
    }

    /**
     * Coordinates are local to `px`/`pz`*8; `floorDiv` and `floorMod` map −1 or 8 into the
     * adjacent patch.
     */
    private static boolean occupied(Map<BlockPos,SpiritTerrainTrace.Patch> patches,int x,int z,boolean ceiling){
        SpiritTerrainTrace.Patch patch=patches.get(new BlockPos(Math.floorDiv(x,8),0,Math.floorDiv(z,8)));
        return patch!=null&&usable(patch.corners(Math.floorMod(x,8),Math.floorMod(z,8)),ceiling);
    }

    // Fades a vertex out unless all four cells around it are occupied.
    private static Vertex feather(Vertex v,int px,int pz,boolean[][] occupied){
        // Vertices lie on integer block coordinates, so rounding is exact; indices `[z][x]` ..
        // `[z+1][x+1]` are the four cells meeting at this corner.
        int x=(int)Math.round(v.x()-px*8.0),z=(int)Math.round(v.z()-pz*8.0);
        float edge=occupied[z][x]&&occupied[z][x+1]&&occupied[z+1][x]&&occupied[z+1][x+1]?1f:0f;
        return new Vertex(v.x(),v.y(),v.z(),v.water(),v.nx(),v.ny(),v.nz(),edge);
    }

    /**
     * Appends `RETURN_SEGMENTS` quads that curl the edge `a`→`b` back under the surface, each
     * sharing its leading edge with the previous quad.
     */
    private static void roll(List<Quad> out,Vertex a,Vertex b,int px,int pz,boolean[][] occupied,int dx,int dz,SpiritTerrainTrace.Patch patch){
        // Skips cave edges whose two end samples are both closed.
        if(patch.cave()&&closedVertex(patch,a,px,pz)&&closedVertex(patch,b,px,pz)) return;
        // Drops the whole edge rather than part of it once the cap of 160 quads would be passed.
        if(out.size()+RETURN_SEGMENTS>MAX_RETURN_QUADS/2) return;
        Vertex ai=a,bi=b;
        for(int i=1;i<=RETURN_SEGMENTS;i++){
            // Angles step by 0.25π, reaching 1.25π at `i = 5`, so the strip curls past vertical
            // back beneath its edge.
            double t=Math.PI*1.25*i/RETURN_SEGMENTS,ci=0;
            Vertex cv=turn(a,t,px,pz,occupied,dx,dz),di=turn(b,t,px,pz,occupied,dx,dz);
            out.add(new Quad(ai,bi,di,cv));ai=cv;bi=di;
        }
    }

    private static boolean closedVertex(SpiritTerrainTrace.Patch patch,Vertex v,int px,int pz){
        return patch.sampleAt((int)Math.round(v.x()-px*8.0),(int)Math.round(v.z()-pz*8.0)).closed();
    }

    /**
     * Rotates `origin` along a circle that starts tangent to the surface and bends against its
     * normal, heading away from occupied cells.
     */
    private static Vertex turn(Vertex origin,double t,int px,int pz,boolean[][] occupied,int fallbackX,int fallbackZ){
        int x=(int)Math.round(origin.x()-px*8.0),z=(int)Math.round(origin.z()-pz*8.0);
        int w=occupied[z][x]?1:0,e=occupied[z][x+1]?1:0,n=occupied[z+1][x]?1:0,s=occupied[z+1][x+1]?1:0;
        // Each occupied cell on the low-x or low-z side pushes the direction toward +x or +z, so
        // it points out of the occupied region; balanced cells fall back to the edge's side.
        double cx=w+n-e-s,cz=w+e-n-s;
        if(cx==0&&cz==0){cx=fallbackX;cz=fallbackZ;}
        // Removes the normal component of (`cx`, 0, `cz`) so `r` lies in the surface's tangent
        // plane before normalising.
        double along=cx*origin.nx()+cz*origin.nz(),rx=cx-origin.nx()*along,ry=-origin.ny()*along,rz=cz-origin.nz()*along;
        double length=Math.sqrt(rx*rx+ry*ry+rz*rz);rx/=length;ry/=length;rz/=length;
        // A radius between 0.4 and 0.7 that varies with world position.
        double radius=0.55+0.15*Math.sin(origin.x()*0.063+origin.z()*0.041),st=Math.sin(t),ct=Math.cos(t);
        // Fade stays 1 up to t = 0.65π. At t = π it is 1 − smoothstep(0.583) ≈ 0.38, and at 1.25π
        // it is 0.
        float edge=(float)(1.0-smooth(Math.clamp((t/Math.PI-0.65)/0.6,0.0,1.0)));
        // At t = π/2 the point sits `radius` outward and `radius` against the normal, and the
        // normal has turned to `r`.
        return new Vertex(origin.x()+radius*(rx*st-origin.nx()*(1-ct)),origin.y()+radius*(ry*st-origin.ny()*(1-ct)),
            origin.z()+radius*(rz*st-origin.nz()*(1-ct)),origin.water(),(float)(origin.nx()*ct+rx*st),
            (float)(origin.ny()*ct+ry*st),(float)(origin.nz()*ct+rz*st),edge);
    }

    /**
     * Emits one quad per fine cell whose coarse cell is usable. With `step = 2`, cell `x = 3` uses
     * coarse cell 1, `u = 0.5`, `d = 0.5`, and world x = `px*8 + 3`.
     */
    private static Surface surface(int px,int pz,SpiritTerrainTrace.Patch patch,int layer,boolean ceiling){
        ArrayList<Quad> quads=new ArrayList<>(SUBDIVISIONS*SUBDIVISIONS);double height=0.0;
        int step=patch.spacing();
        for(int z=0;z<SUBDIVISIONS;z++)for(int x=0;x<SUBDIVISIONS;x++){
            int gz=z/step,gx=x/step;List<SpiritTerrainTrace.Sample> corners=patch.corners(x,z);if(!usable(corners,ceiling))continue;
            double u=(x%step)/(double)step,v=(z%step)/(double)step,d=1.0/step;
            double ox=px*8.0+gx*step,oz=pz*8.0+gz*step;
            Vertex a=vertex(corners,ox,oz,u,v,layer,ceiling,step),b=vertex(corners,ox,oz,u+d,v,layer,ceiling,step);
            Vertex c=vertex(corners,ox,oz,u+d,v+d,layer,ceiling,step),dd=vertex(corners,ox,oz,u,v+d,layer,ceiling,step);
            quads.add(new Quad(a,b,c,dd));height+=(a.y()+b.y()+c.y()+dd.y())*0.25;
        }
        return new Surface(layer,ceiling,quads.isEmpty()?0.0:height/quads.size(),List.copyOf(quads));
    }

    /**
     * Corners must all be known, finite on the requested side, and include an open (not closed)
     * sample. The highest open floor must be more than 0.5 below the lowest finite open ceiling.
     */
    static boolean usable(List<SpiritTerrainTrace.Sample> corners,boolean ceiling){
        double min=Double.POSITIVE_INFINITY,max=Double.NEGATIVE_INFINITY,roof=Double.POSITIVE_INFINITY;
        boolean hasCeiling=false,hasOpen=false,hasSpace=false;double floor=Double.NEGATIVE_INFINITY,common=Double.POSITIVE_INFINITY;
        for(SpiritTerrainTrace.Sample corner:corners){
            // An open corner with 0.5 or less of headroom rules out the cell for both floor and
            // ceiling.
            if(!corner.known()||!corner.closed()&&Double.isFinite(corner.ceiling())&&corner.ceiling()-corner.height()<=0.5)return false;
            double value=ceiling?corner.ceiling():corner.height();
            if(!Double.isFinite(value))return false;
            min=Math.min(min,value);max=Math.max(max,value);
            if(!corner.closed()){
                hasSpace=true;floor=Math.max(floor,corner.height());
                if(Double.isFinite(corner.ceiling())){hasCeiling=true;roof=Math.min(roof,corner.ceiling());common=Math.min(common,corner.ceiling());}
                else hasOpen=true;
            }
        }
        if(!hasSpace||floor>=common-0.5)return false;
        // Rejects a floor that mixes roofed and unroofed corners and rises to within 1.0 of the
        // lowest roof.
        if(!ceiling&&hasCeiling&&hasOpen&&max>=roof-1.0)return false;
        // Spans above 16 are rejected, except for floors where no open corner has a ceiling.
        return max-min<=16.0||!ceiling&&!hasCeiling;
    }

    /**
     * `u` and `v` are fractions of the coarse cell, so world position is origin + fraction ×
     * `spacing`.
     */
    private static Vertex vertex(List<SpiritTerrainTrace.Sample> corners,double ox,double oz,double u,double v,int layer,boolean ceiling,int spacing){
        double su=smooth(u),sv=smooth(v),floor=interpolate(corners,su,sv,false),roof=interpolate(corners,su,sv,true);
        Bank mist=mistBank(ox+u*spacing,oz+v*spacing,layer);mist=fitMist(mist,corners,u,v,spacing);double bank=mist.height(),hx=mist.dx(),hz=mist.dz();
        // Water uses the same smoothed bilinear weights and corner order as `interpolate`.
        double surface=(ceiling?roof:floor)+(ceiling?-bank:bank),wet=(corners.get(0).water()?1:0)*(1-su)*(1-sv)+
            (corners.get(1).water()?1:0)*su*(1-sv)+(corners.get(2).water()?1:0)*su*sv+(corners.get(3).water()?1:0)*(1-su)*sv;
        // Terrain and bank gradients per block; the bank's gradient is subtracted for ceilings
        // because there the bank is subtracted from the roof.
        double dx=slope(corners,u,v,ceiling,true,spacing)+(ceiling?-hx:hx),dz=slope(corners,u,v,ceiling,false,spacing)+(ceiling?-hz:hz);
        // Normal (−dx, 1, −dz) normalised, then negated for ceilings so it points down into the
        // open space.
        double sign=ceiling?-1:1,length=sign/Math.sqrt(1+dx*dx+dz*dz);
        return new Vertex(ox+u*spacing,surface,oz+v*spacing,(float)wet,(float)(-dx*length),(float)length,(float)(-dz*length));
    }

    /**
     * Caps the bank at each corner by its headroom, then blends the capped heights. The bank's own
     * slope is kept only in proportion to uncapped corners, and the slope of the blended caps is
     * added.
     */
    private static Bank fitMist(Bank mist,List<SpiritTerrainTrace.Sample> corners,double u,double v,int spacing){
        double su=smooth(u),sv=smooth(v);
        double a=clearanceOffset(mist.height(),corners.get(0)),b=clearanceOffset(mist.height(),corners.get(1));
        double c=clearanceOffset(mist.height(),corners.get(2)),d=clearanceOffset(mist.height(),corners.get(3));
        double fit=mix(mix(a==mist.height()?1:0,b==mist.height()?1:0,su),mix(d==mist.height()?1:0,c==mist.height()?1:0,su),sv);
        return new Bank(mix(mix(a,b,su),mix(d,c,su),sv),mist.dx()*fit+mix(b-a,c-d,sv)*6*u*(1-u)/spacing,
            mist.dz()*fit+mix(d-a,c-b,su)*6*v*(1-v)/spacing);
    }

    /**
     * Open headroom of 3 caps a bank of 0.9 at 0.54, while headroom of 6 (1.08) leaves it at 0.9;
     * closed corners give 0.
     */
    private static double clearanceOffset(double bank,SpiritTerrainTrace.Sample corner){
        if(corner.closed()) return 0.0;
        double gap=corner.ceiling()-corner.height();
        return Double.isFinite(gap)?Math.min(bank,Math.max(0.0,gap)*0.18):bank;
    }

    /**
     * Corner order is (0,0), (1,0), (1,1), (0,1) in (`u`, `v`).
     */
    private static double interpolate(List<SpiritTerrainTrace.Sample> corners,double u,double v,boolean ceiling){
        double a=ceiling?corners.get(0).ceiling():corners.get(0).height(),b=ceiling?corners.get(1).ceiling():corners.get(1).height();
        double c=ceiling?corners.get(2).ceiling():corners.get(2).height(),d=ceiling?corners.get(3).ceiling():corners.get(3).height();
        return mix(mix(a,b,u),mix(d,c,u),v);
    }
    private static double smooth(double t){return t*t*(3-2*t);}
    private static double mix(double a,double b,double t){return a+(b-a)*t;}
    /**
     * Exact derivative of `interpolate` with smoothstep weights: d smooth(u)/du = 6u(1−u), divided
     * by `spacing` to get a per-block rate.
     */
    private static double slope(List<SpiritTerrainTrace.Sample> corners,double u,double v,boolean ceiling,boolean x,int spacing){
        double a=ceiling?corners.get(0).ceiling():corners.get(0).height(),b=ceiling?corners.get(1).ceiling():corners.get(1).height();
        double c=ceiling?corners.get(2).ceiling():corners.get(2).height(),d=ceiling?corners.get(3).ceiling():corners.get(3).height();
        return x?mix(b-a,c-d,smooth(v))*6*u*(1-u)/spacing:mix(d-a,c-b,smooth(u))*6*v*(1-v)/spacing;
    }

    /**
     * Same cap as `clearanceOffset`, with the bank taken from `mistBank` for `layer`.
     */
    static double mistOffset(double x,double z,int layer,double headroom){
        if(layer==0) return GROUND.height();
        double height=mistBank(x,z,layer).height();
        return Double.isFinite(headroom)?Math.min(height,Math.max(0.0,headroom)*0.18):height;
    }

    private static Bank mistBank(double x,double z,int layer){
        if(layer==0) return GROUND;
        // A warped diagonal wave; `raw` is in 0..1.
        double ridge=x*0.043+z*0.029+Math.sin(z*0.019)*1.4,raw=0.5+0.5*Math.sin(ridge);
        // `local` is d height / d `ridge` (A · 0.65 · 6raw(1−raw) · 0.5cos `ridge`). Height runs
        // from 0.35A to A: 0.315..0.9 for layer 1 and 0.56..1.6 for other layers.
        double amplitude=layer==1?0.9:1.6,local=amplitude*0.65*6*raw*(1-raw)*0.5*Math.cos(ridge);
        // Chain rule: d `ridge`/dx = 0.043, d `ridge`/dz = 0.029 + 1.4·0.019·cos(0.019z).
        return new Bank(amplitude*(0.35+0.65*smooth(raw)),local*0.043,local*(0.029+0.0266*Math.cos(z*0.019)));
    }
}
