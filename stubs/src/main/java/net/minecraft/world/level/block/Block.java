package net.minecraft.world.level.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for the game's Block: a block kind with its states, placement hooks and loot drops. */
public class Block extends BlockBehaviour
{
	public static final int UPDATE_NEIGHBORS = 1;
	public static final int UPDATE_CLIENTS = 2;
	public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

	protected final StateDefinition<Block, BlockState> stateDefinition;
	private BlockState defaultBlockState;

	public Block(BlockBehaviour.Properties properties)
	{
		super(properties);
		StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
		createBlockStateDefinition(builder);
		this.stateDefinition = builder.create(BlockState::new);
		registerDefaultState(stateDefinition.any());
	}

	/** A shape in pixels (0 to 16), as block models are written. */
	public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
	{
		return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
	}

	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder)
	{
	}

	protected final void registerDefaultState(BlockState state)
	{
		this.defaultBlockState = state;
	}

	public final BlockState defaultBlockState()
	{
		return defaultBlockState;
	}

	public StateDefinition<Block, BlockState> getStateDefinition()
	{
		return stateDefinition;
	}

	public BlockState getStateForPlacement(BlockPlaceContext context)
	{
		return defaultBlockState();
	}

	public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack)
	{
	}

	/** Drops what the block's loot table names (data/NS/loot_table/blocks/PATH.json) as item entities. */
	public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity)
	{
		if (level.isClientSide())
		{
			return;
		}
		// Each drop spawns exactly at the block's centre; the game scatters drops with a small
		// random offset and skips them when the block-drops game rule is off.
		for (ItemStack stack : getDrops(state))
		{
			level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
		}
	}

	/** Every "minecraft:item" entry of every pool, one of each; conditions and functions are not read. */
	public static List<ItemStack> getDrops(BlockState state)
	{
		List<ItemStack> drops = new ArrayList<>();
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		if (id == null)
		{
			return drops;
		}
		String resource = "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
		try (InputStream input = Block.class.getClassLoader().getResourceAsStream(resource))
		{
			if (input == null)
			{
				return drops;
			}
			JsonObject table = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
			// Rolls are not read, so each pool gives its items once; the game's loot tables apply
			// rolls, conditions and functions with the break context.
			for (JsonElement pool : table.has("pools") ? table.getAsJsonArray("pools") : new com.google.gson.JsonArray())
			{
				for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries"))
				{
					JsonObject object = entry.getAsJsonObject();
					// Entries of other types, such as alternatives or tags, give nothing here.
					if ("minecraft:item".equals(object.get("type").getAsString()))
					{
						String[] name = object.get("name").getAsString().split(":", 2);
						Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(name[0], name[1]));
						if (item != null)
						{
							drops.add(new ItemStack(item));
						}
					}
				}
			}
		}
		catch (IOException | RuntimeException failure)
		{
			throw new IllegalStateException("Bad loot table " + resource, failure);
		}
		return drops;
	}

	@Override
	public String toString()
	{
		return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
	}
}
