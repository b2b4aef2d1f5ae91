/*
 * Holds the valve curve catalogue parsed from XML as manufacturers, their models, and each model's
 * named Dynamic entries. getManufactures keeps only manufacturers that have a model with entries,
 * and sets the parent links exposed by Model and Dynamic; those links stay null until it runs.
 * findDynamicByValve walks the same path by name. The static helpers give lazy, name-filtered
 * views for stepwise selection. A Dynamic's numeric arrays exist only after init() parses its
 * text.
 */
package net.obmetra.balance.xml;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.natives.ValveData;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "manufactures", strict = false)
public class DynamicRepo {
	@ElementList(inline = true)
	List<Manufacture> manufactures;
	
	/**
	 * Matches data's manufacturer, model and size names with case-sensitive equals, in that order,
	 * and returns the first hit or null. data.getManufacturer() is used for every valve. Because
	 * the walk starts from getManufactures, a returned entry has its parent links set.
	 */
	public Dynamic findDynamicByValve(final ValveData data) {
		List<Manufacture> manufactures = getManufactures();
		
		Optional<Dynamic> found = FluentIterable.from(manufactures).filter(new Predicate<Manufacture>() {
			@Override
			public boolean apply(Manufacture man) {
				return man.name.equals(data.getManufacturer());
			}
		}).transformAndConcat(new Function<DynamicRepo.Manufacture, Iterable<DynamicRepo.Model>>() {
			@Override
			public Iterable<Model> apply(Manufacture man) {
				return man.model;
			}
		}).filter(new Predicate<DynamicRepo.Model>() {
			@Override
			public boolean apply(Model model) {
				return model.name.equals(data.getModel());
			}
		}).transformAndConcat(new Function<DynamicRepo.Model, Iterable<DynamicRepo.Dynamic>>() {
			@Override
			public Iterable<Dynamic> apply(Model model) {
				return model.dynamic;
			}
		}).filter(new Predicate<Dynamic>() {
			@Override
			public boolean apply(Dynamic dynamic) {
				return dynamic.name.equals(data.getSize());
			}
		}).first();
		
		return found.orNull();
	}
	
	public List<Manufacture> getManufactures() {
		
		// A manufacturer stays only if some model has a non-null, non-empty dynamic list; the
		// result is a new list holding the same objects, not copies.
		List<Manufacture> result = Lists.newArrayList(Collections2.filter(manufactures, new Predicate<DynamicRepo.Manufacture>() {
			@Override
			public boolean apply(Manufacture man) {

				return Collections2.filter(man.model, new Predicate<DynamicRepo.Model>() {
					@Override
					public boolean apply(Model model) {
						return model.dynamic != null && model.dynamic.size() > 0;
					}
				}).size() > 0;
						
			}
		}));
		
		// Parent links are written onto the shared objects on every call, including models without
		// entries; getParent() callers rely on this having run.
		for (Manufacture man : result) {
			for (Model model : man.model) {
				model.parent = man;
				for (Dynamic d : model.dynamic)
					d.parent = model;
			}
		}
		
		return result;
	}
	
	/**
	 * Lazy view that concatenates the model lists of manufacturers whose name equals name; it is
	 * re-evaluated each time it is iterated.
	 */
	public static Iterable<Model> getModels(Iterable<Manufacture> mans, final String name) {
		return FluentIterable.from(mans).filter(new Predicate<DynamicRepo.Manufacture>() {
			@Override
			public boolean apply(Manufacture man) {
				return man.name.equals(name);
			}
		}).transformAndConcat(new Function<DynamicRepo.Manufacture, Iterable<DynamicRepo.Model>>() {
			@Override
			public Iterable<Model> apply(Manufacture man) {
				return man.model;
			}
		});
	}
	
	/**
	 * Same lazy pattern one level down: the Dynamic entries of models whose name equals name.
	 */
	public static Iterable<Dynamic> getDynamic(Iterable<Model> models, final String name) {
		return FluentIterable.from(models).filter(new Predicate<DynamicRepo.Model>() {
			@Override
			public boolean apply(Model model) {
				return model.name.equals(name);
			}
		}).transformAndConcat(new Function<DynamicRepo.Model, Iterable<DynamicRepo.Dynamic>>() {
			@Override
			public Iterable<Dynamic> apply(Model model) {
				return model.dynamic;
			}
		});
	}
	
	@Root(strict = false)
	public static class Manufacture implements Serializable {
		@Attribute public String name;
		@ElementList(inline = true)
		List<Model> model;
		
		public List<Model> getModels(){
			return model;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(name, model);
		}
	}
	
	@Root(strict = false)
	public static class Model implements Serializable {
		@Attribute public String name;
		/**
		 * Empty, not null, for a model without curves, so every walk over the models goes on.
		 */
		@ElementList(inline = true, required = false)
		List<Dynamic> dynamic = new ArrayList<Dynamic>();

		private Manufacture parent;	
		
		public List<Dynamic> getDynamic(){
			return dynamic;
		}
		public Manufacture getParent() {
			return parent;
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(name, dynamic);
		}
	}
	
	@Root(strict = false)
	public static class Dynamic implements Serializable {
		@Attribute public String name;
		@Attribute public String flow_unit;
		@Attribute public String dp_unit;
		/**
		 * Element text holding the ';'-separated entries that init() parses.
		 */
		@Text
		String values;
		/**
		 * Parallel arrays: index i of flow, kv and dpmin comes from the same entry; each is null
		 * until init() runs.
		 */
		public double[] flow, kv, dpmin;
		
		private Model parent;
		
		/**
		 * Splits values on ';', trimming and dropping empty pieces, then splits each piece on '='
		 * into flow, kv and dpmin at one index. Example: "1=2=3; 4=5=6" gives flow {1,4}, kv {2,5}
		 * and dpmin {3,6}. Arrays are sized by the piece count; a piece without exactly three
		 * parts is skipped and does not advance i. A non-numeric part throws
		 * NumberFormatException.
		 */
		public void init() {
			Iterable<String> valueSet = Splitter.on(";").omitEmptyStrings().trimResults().split(values);
			int size = Iterables.size(valueSet);
			flow = new double[size];
			kv = new double[size];
			dpmin = new double[size];
		    
			int i = 0;
			for (String s : valueSet) {
				// This local array shadows the values field, which stays unchanged.
				String[] values = s.split("=");
				if (values.length == 3) {
					flow[i] = Double.valueOf(values[0]);
					kv[i] = Double.valueOf(values[1]);
					dpmin[i] = Double.valueOf(values[2]);
					i++;
				}
			}
		}
		
		@Override
		public String toString() {
			return name;
		}
		
		public Model getParent() {
			return parent;
		}
	}

}
